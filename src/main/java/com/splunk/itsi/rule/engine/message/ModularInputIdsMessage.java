/*
 * Carries a list of ids as its payload. The constructor throws IllegalArgumentException for a null
 * or empty list, so getData and toString can count on at least one id.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;

import java.util.List;

public class ModularInputIdsMessage extends AbstractMessage<List<String>>{
    
    private List<String> ids;
    
    public ModularInputIdsMessage(List<String> ids){
        if(null != ids && ids.size() != 0){
            this.ids = ids;  
            }else{
            throw new IllegalArgumentException("Invalid array list of ids");
            }
      }
    
    
    @Override
    public List<String> getData() {
         return ids;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ModularInputIdsMessage(");
        buf.append("IdListSize=").append(ids.size()).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(", IdList=[");
        // Every id is followed by a comma, including the last one, so ids a and b print as
        // IdList=[a,b,].
        for(String id : ids){
          buf.append(id).append(",");
        }
        buf.append("])");
        return buf.toString();
    }
     
}
