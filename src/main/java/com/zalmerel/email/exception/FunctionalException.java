/*
 * Checked exception whose message is also kept in a field, which getString returns.
 */
package com.zalmerel.email.exception;

public class FunctionalException extends Exception {

    private String message;

    public FunctionalException(final String message) {
        super(message);
        this.message = message;
    }

    public String getString() {
        return message;
    }

}
