/*
 * Drives the framed chunk exchange. ChunkIO.readChunk parses a 'chunked 1.0,<metadata
 * length>,<body length>' header and the JSON metadata, and when the body is non-empty it also
 * reads the first body line as the field keys. startHandShake must run first and accepts only a
 * getinfo action, and completeHandShake replies with the finished flag and a search type.
 * readExecuteChunk then takes each execute chunk and copies its finished entry into the flag,
 * leaving the stream positioned at the body's CSV rows for the returned Chunk.
 */
package com.splunk.itsi.search.chunk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * A class that can be used for processing CSV chunks coming from Splunk.
 *
 */
public class ChunkSearch implements Streaming {
	private static final Logger LOGGER = LogManager.getLogger(ChunkSearch.class.getName());

    /**
     * Shared process-wide through ChunkIO.getInstance; only the first constructor's streams take
     * effect.
     */
    private final ChunkIO chunkIO;
    private Map<String, Object> metaData = null;
    private Boolean isFinished = null;
    
    /**
     * A chunk constructor that takes in stdin and stdout as input streams and wraps them into buffered streams
     */
    public ChunkSearch(InputStream in, OutputStream out) throws Exception {
        if (in == null) {
            in = System.in;
        }
        if (out == null) {
            out = System.out;
        }
        this.chunkIO = ChunkIO.getInstance(in, out);
        this.isFinished = false;
        this.metaData = null;
    }

    private boolean isValidSearchType(String type) {
        return (type.equals(SearchType.EVENTS.toString()) ||
                type.equals(SearchType.REPORTING.toString()) ||
                type.equals(SearchType.STATEFUL.toString()) ||
                type.equals(SearchType.STREAMING.toString()));
    }
    
    private boolean isGetInfoAction(String action) {
        if (action == null)
            return false;
        return action.equalsIgnoreCase(ActionType.GET_INFO.toString());
    }
    
    private boolean isExecuteAction(String action) {
        if (action == null)
            return false;
        return action.equalsIgnoreCase(ActionType.EXECUTE.toString());
    }
    
    public Map<String, Object> getMetaData() { return Collections.unmodifiableMap(this.metaData); }
    
    public void setMetaData(Map<String, Object> metaData) { this.metaData = metaData; }
    
    @Override
    public boolean isFinished() { return this.isFinished; }
    
    @Override
    public void startHandShake() throws IOException, EndOfIOStream, InterruptedException {
        // The getinfo request must arrive as a framed chunk; a header that does not match the
        // chunked 1.0 pattern raises an IOException inside readChunk, and end of input raises
        // EndOfIOStream.
        Chunk chunk = this.chunkIO.readChunk();
        if (chunk == null) {
            LOGGER.error("Invalid getinfo header.");
            throw new IOException("Invalid getinfo header while reading chunk.");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Search metadata={}.", chunk.getMetaData());
        }
        this.setMetaData(chunk.getMetaData());
        // A missing action key gives null, which isGetInfoAction rejects, so the handshake fails
        // with an IOException.
        String action = (String)this.metaData.get("action");
        if (!this.isGetInfoAction(action)) {
            LOGGER.error("Invalid action. Action must be getinfo=" + action);
            throw new IOException("Invalid action. Action must be getinfo=" + action);
        }
    }
    
    @Override
    public void completeHandShake(String type) throws IOException {
        if (type == null) {
            type = SearchType.STATEFUL.toString();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Setting search type to {}.", type);
            }
        }
        if (!isValidSearchType(type)) {
        	LOGGER.error("Invalid search type=" + type + ". Setting to default type=" + SearchType.STATEFUL.toString());
            type = SearchType.STATEFUL.toString();
        }
        this.chunkIO.writeChunk("{\"finished\": " + this.isFinished + ", \"type\": \"" + type + "\"}", null);
        LOGGER.info("Successfully completed getinfo handshake...");
    }
    
    @Override
    public Chunk readExecuteChunk() throws IOException, EndOfIOStream, InterruptedException {	
    	Chunk chunk = null;	
    	chunk = this.chunkIO.readChunk();
        // A null chunk is returned as is, and the finished flag stays as it was.
        if (chunk == null) {
            return chunk;
        }
        Map<String, Object> flagMetaData = chunk.getMetaData();
        if (flagMetaData == null) {
            LOGGER.error("Invalid metadata to read=" + chunk.getMetaData());
            throw new IOException("Invalid metadata to read=" + chunk.getMetaData());
        }
        // Boolean.valueOf on the entry's string form sets the flag only when that form reads
        // "true" in any case, so JSON true or "TRUE" give true, while false, "yes" or 1 give
        // false. The flag is updated before the action check, so a chunk that is then rejected
        // still changes it.
        this.isFinished = Boolean.valueOf(flagMetaData.get("finished").toString());
    
        // String.valueOf turns a missing action into the text "null", which fails isExecuteAction
        // and raises an IOException.
        String action = String.valueOf(flagMetaData.get("action"));
        if (!this.isExecuteAction(action)) {
            LOGGER.error("Invalid action:" + action);
            throw new IOException("Invalid action:" + action);
        }
        
        return chunk;   	
    }

    @Override
    public void writeChunk(String header, String body) throws IOException {
        // A null header becomes a status object holding the current finished flag, so a body can
        // be sent without building metadata.
        if (header == null) {
            header = "{\"finished\": " + this.isFinished + "}";
        }
        this.chunkIO.writeChunk(header, body);
    }
    
    @Override
    public void sendErrorMessage(String message) {
        // A null message is replaced with generic text before ChunkIO adds finished true and
        // escapes the text into the JSON error entry.
        if (message == null) {
        	LOGGER.error("Invalid message:" + message);
            message = "Failed to run search command.";
        }
        this.chunkIO.sendErrorMessage(message);
    }

	@Override
	public BufferedInputStream getInputStream() {
		return this.chunkIO.getInputStream();
	}

	@Override
	public BufferedOutputStream getOutputStream() {
		return this.chunkIO.getOutputStream();
	}
}
