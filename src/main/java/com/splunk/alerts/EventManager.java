/*
 * The field selector's side of the chunked protocol, over ChunkSearch: the getinfo handshake,
 * reading every execute chunk's CSV rows as events, and writing CSV reply chunks.
 */
package com.splunk.alerts;

import com.splunk.itsi.message.Event;
import com.splunk.itsi.search.chunk.Chunk;
import com.splunk.itsi.search.chunk.ChunkSearch;
import com.splunk.itsi.search.chunk.SearchType;
import com.splunk.itsi.utils.CsvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventManager {
    private static final Logger LOGGER = LogManager.getLogger(EventManager.class);
    private final ChunkSearch chunkSearch;

    public EventManager(InputStream in, OutputStream out) throws Exception {
        this.chunkSearch = new ChunkSearch(in, out);
    }

    /**
     * Reads the getinfo chunk and answers it; the command declares itself of type events.
     */
    public void performHandshake() throws Exception {
        chunkSearch.startHandShake();
        chunkSearch.completeHandShake(SearchType.EVENTS.toString());
    }

    /**
     * Reads execute chunks until one says finished, answering each earlier one with a not
     * finished chunk so the next is sent. The last one is left unanswered for sendChunkToSplunk.
     * The rows become events as CsvUtils reads them: the required columns plus the fields of the
     * _raw JSON; rows missing a required column are skipped.
     */
    public List<Event> getEvents() throws Exception {
        List<Event> events = new ArrayList<>();
        while (!chunkSearch.isFinished()) {
            Chunk chunk = chunkSearch.readExecuteChunk();
            if (chunk == null) {
                // An empty header line: nothing arrived, so nothing is answered.
                continue;
            }
            if (chunk.getInputStream() != null) {
                events.addAll(CsvUtils.convertChunkBodyToEventList(chunk, Integer.MAX_VALUE));
            }
            if (chunkSearch.isFinished()) {
                break;
            }
            chunkSearch.writeChunk("{\"finished\":false}", null);
        }
        LOGGER.info("Read {} events.", events.size());
        return events;
    }

    /**
     * Writes one chunk: the rows as CSV (header from the first row's keys), or an empty body when
     * rows is null.
     */
    public void sendChunkToSplunk(List<Map<String, Object>> rows, boolean finished) throws IOException {
        String body = rows == null ? null : CsvUtils.convertMapListToString(rows);
        chunkSearch.writeChunk("{\"finished\":" + finished + "}", body);
    }

    public void closeStreams() {
        try {
            chunkSearch.getInputStream().close();
            chunkSearch.getOutputStream().close();
        } catch (IOException e) {
            LOGGER.error("Failed to close streams.", e);
        }
    }
}
