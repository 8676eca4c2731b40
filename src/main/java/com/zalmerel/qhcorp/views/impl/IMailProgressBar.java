/*
 * Setters through which a caller updates a progress display; title and subtitle each come either
 * as a resource id or as plain text, and the timer takes seconds.
 */
package com.zalmerel.qhcorp.views.impl;

/**
 * Interface for progress bar
 */
public interface IMailProgressBar {
    void setVisibilityToolButton(Boolean visibility);
    void setProgressTitle(Integer resourceId);
    void setProgressTitle(String title);
    void setProgressSubTitle(Integer resourceId);
    void setProgressSubTitle(String subtitle);
    void setSubject(String subject);
    void setBody(String body);
    void setBackgroundProgressTint(int color);
    void updateTimerRetrieve(Integer seconds);
}
