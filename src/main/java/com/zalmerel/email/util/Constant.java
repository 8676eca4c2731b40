/*
 * Default ports, timeouts and feature switches for the mail code. They are boxed Integer and
 * Boolean constants, so compare them with equals rather than ==.
 */
package com.zalmerel.email.util;

public class Constant {

    // GreenMail plain (non-root) ports
    public static final Integer DEFAULT_SMTP_PORT = 3025;
    public static final Integer DEFAULT_IMAP_PORT = 3143;
    public static final Integer DEFAULT_TIMEOUT = 30000;
    public static final Integer DEFAULT_CONNECTION_TIMEOUT = 30000;
    public static final Integer DEFAULT_CONNECTION_POOL_TIMEOUT = 45000;
    public static final Boolean DEFAULT_STARTTLS_ENABLE = false;
    public static final Boolean DEFAULT_COMPRESS_ENABLE = false;

}
