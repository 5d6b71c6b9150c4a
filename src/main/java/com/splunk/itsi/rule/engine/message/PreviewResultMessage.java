/*
 * A marker message with no fields. Its toString prints only the type name and the inherited
 * message id.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

public class PreviewResultMessage  extends AbstractMessage<Object>  {
    
    @Override
    public String toString() {
        return String.format("PreviewResultMessage( %s=%s )", "msgId", getMessageId());
    }
}
