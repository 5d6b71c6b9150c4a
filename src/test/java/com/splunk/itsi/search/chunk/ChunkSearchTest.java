package com.splunk.itsi.search.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.itsi.message.Event;
import com.splunk.itsi.utils.CsvUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The host's side of a search: getinfo, then an execute chunk with a CSV body, read through
 * ChunkSearch and CsvUtils as the programs do. ChunkIO is one per JVM, so this class runs in a
 * JVM of its own.
 */
class ChunkSearchTest {

    private static String chunk(String meta, String body) {
        return "chunked 1.0," + meta.length() + "," + body.length() + "\n" + meta + body;
    }

    @Test
    void handshakeThenExecuteChunkGivesValidEventsAndFramedReplies() throws Exception {
        String csv = "event_id,_time,source,sourcetype,host,_raw\n"
                + "e2,20,src,st,h1,\"{\"\"severity\"\":\"\"5\"\"}\"\n"
                + "e1,10,src,st,h1,\"{\"\"severity\"\":\"\"3\"\"}\"\n"
                + "e3,30,src,st,,\"{}\"\n";
        String in = chunk("{\"action\":\"getinfo\",\"searchinfo\":{\"args\":[\"preview=false\"]}}", "")
                + chunk("{\"action\":\"execute\",\"finished\":true}", csv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkSearch search = new ChunkSearch(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)), out);

        search.startHandShake();
        search.completeHandShake(SearchType.EVENTS.toString());
        Chunk execute = search.readExecuteChunk();
        List<Event> events = CsvUtils.convertChunkBodyToEventList(execute, 100);
        search.writeChunk(null, null);

        assertTrue(search.isFinished());
        // e3 lacks host and is dropped; the rest come sorted by _time with _raw merged in.
        assertEquals(2, events.size());
        assertEquals("e1", events.get(0).getEvent().get("event_id"));
        assertEquals("3", events.get(0).getEvent().get("severity"));
        assertEquals(chunk("{\"finished\": false, \"type\": \"events\"}", "")
                + chunk("{\"finished\": true}", ""), out.toString(StandardCharsets.UTF_8));
    }
}
