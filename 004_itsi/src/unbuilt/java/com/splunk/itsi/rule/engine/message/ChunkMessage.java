/*
 * Carries one Chunk as message data; getData returns the instance given to the constructor, null
 * included.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.Message;
import com.splunk.itsi.search.chunk.Chunk;

public class ChunkMessage implements Message<Chunk> {

    private Chunk chunk;

    public ChunkMessage(Chunk chunk) {
        this.chunk = chunk;
    }

    @Override
    public Chunk getData() {
        return chunk;
    }
}
