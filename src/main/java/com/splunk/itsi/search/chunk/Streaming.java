/*
 * Declares the handshake-then-execute contract that ChunkSearch and ChunkReadPulse implement:
 * startHandShake reads the getinfo request, completeHandShake answers it, and readExecuteChunk
 * returns one incoming message per call. Replies go out through writeChunk or sendErrorMessage
 * over the exposed buffered streams.
 */
package com.splunk.itsi.search.chunk;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * 
 * The core interface for protocol handlers and search command implementations to implement.
 *
 */
public interface Streaming {
	public boolean isFinished();
    public void startHandShake() throws IOException, EndOfIOStream, InterruptedException;
    public void completeHandShake(String type) throws IOException;
    public Chunk readExecuteChunk() throws JsonParseException, JsonMappingException, IOException, EndOfIOStream, InterruptedException;    
    public void writeChunk(String header, String body) throws IOException;
    public void sendErrorMessage(String message);
    public BufferedInputStream getInputStream();
	public BufferedOutputStream getOutputStream();
}
