/*
 * Checked exception that carries only a message and no cause.
 */
package com.splunk.itsi.exceptions;

public class InvalidSearchStateException extends Exception {
    public InvalidSearchStateException(String errorMessage) {
        super(errorMessage);
    }
}
