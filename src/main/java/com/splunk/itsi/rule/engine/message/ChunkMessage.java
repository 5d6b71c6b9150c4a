/*
 * Carries a single search chunk as the message payload. getData returns the same reference that
 * was passed in, and toString prints the chunk together with the inherited message id.
 */
package com.splunk.itsi.rule.engine.message;

import com.splunk.itsi.message.AbstractMessage;
import com.splunk.itsi.search.chunk.Chunk;

public class ChunkMessage extends AbstractMessage<Chunk> {

    private Chunk chunk;

    public ChunkMessage(Chunk chunk) {
        this.chunk = chunk;
    }

    @Override
    public Chunk getData() {
        return chunk;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ChunkMessage(");
        buf.append("chunk=").append(chunk).append(String.format(", %s=%s", "msgId", getMessageId()));
        buf.append(")");
        return buf.toString();
    }
}
