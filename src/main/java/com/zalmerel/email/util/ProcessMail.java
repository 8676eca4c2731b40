/*
 * Holds a mail's id and body text; both public fields start as null.
 */
package com.zalmerel.email.util;

public class ProcessMail {

    public String id;
    public String body;

}
