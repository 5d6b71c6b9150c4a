/*
 * Message with no payload; getData returns null on every call.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Message;

public class PulseMessage implements Message<Object>{
  @Override
  public Object getData() {
    return null;
  }
}
