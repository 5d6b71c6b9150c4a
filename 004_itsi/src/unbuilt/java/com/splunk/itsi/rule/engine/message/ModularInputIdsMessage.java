/*
 * Message carrying a list of id strings.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Message;

import java.util.List;

public class ModularInputIdsMessage  implements Message<List<String>> {

    private List<String> ids;

    public ModularInputIdsMessage(List<String> ids) {
        // Null and empty lists fail here with IllegalArgumentException, so a built message starts
        // with at least one id.
        if(null == ids || ids.size() == 0) {
            throw new IllegalArgumentException("Invalid array list of ids");
        }
        this.ids = ids;
    }

    @Override
    public List<String> getData() {
        return ids;
    }
}
