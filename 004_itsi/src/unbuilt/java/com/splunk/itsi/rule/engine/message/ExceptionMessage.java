/*
 * Carries an exception as message data.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Message;

public class ExceptionMessage implements Message<Exception> {

    private Exception exception;

    public ExceptionMessage(Exception e) {
        this.exception = e;
    }

    @Override
    public Exception getData() {
        // A null exception is never handed out: getData builds a fresh generic Exception on each
        // call instead.
        if(null != exception) {
            return exception;
        } else {
            return new Exception("Default Exception Message");
        }
    }

}
