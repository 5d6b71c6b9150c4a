/*
 * Carries an exception as the message payload. getData never returns null: when no exception was
 * given, it substitutes a newly created generic one.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

public class ExceptionMessage extends AbstractMessage<Exception> {

    private Exception exception;
    
    /**
     * Constructs an {@link ExceptionMessage} object with the specified {@link Exception} object.
     * @param e the exception
     */
    public ExceptionMessage(Exception e) {
        this.exception = e;
    }
    
    @Override
    public Exception getData() {
      // A new default exception is built on each call, so repeated calls return different objects.
      // Meanwhile toString still prints the stored null.
      if (null != exception) 
          return exception;
      else
          return new Exception("Default Exception Message");
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ExceptionMessage(");
        buf.append("exception=").append(exception).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(")");
        return buf.toString();
     }
}
