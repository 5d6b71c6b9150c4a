package com.splunk.itsi.search.chunk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * A Chunk class that can be used for processing chunks coming from Splunk.
 *
 */
public class Chunk {

	private static final Logger LOGGER = LogManager.getLogger(Chunk.class.getName());
	private Map<String, Object> metaData = null;
	private InputStream inputStream = null;
	private long bodyLength = 0;
	private long numBytesRead = 0;
	private boolean finishedReadingChunk = false;
	private List<String> keys = null;

	public Chunk(Map<String, Object> metaData, InputStream inputStream, long bodyLength, String keysString) {
		// A null metadata map is rejected here, so getMetaData never returns null.
		if(metaData == null)
			throw new IllegalAccessError("Invalid metadata. Must be a valid map.");
		this.metaData = metaData;
		this.inputStream = inputStream;
		this.bodyLength = bodyLength;
		if(keysString != null && keysString.length() > 0) {
			keys = getKeysFromString(keysString);
			// The key row is part of the body, so its bytes count toward bodyLength. The line
			// break that ended it is consumed by the reader but not counted here.
			numBytesRead += keysString.getBytes(StandardCharsets.UTF_8).length;
			// When the key row alone fills the body, the stream is dropped, so getInputStream
			// returns null and no rows follow.
			if(numBytesRead >= bodyLength-1)
				this.inputStream = null;
		}
	}

	/**
	 * Strips one pair of surrounding quotes first, then one leading line break. A key like
	 * "\n\"x\"" therefore keeps its quotes.
	 */
	private void addKey(StringBuilder sb, List<String> keys){
		String key = sb.toString();
		if(key.startsWith("\"") && key.endsWith("\""))
			key = key.substring(1, key.length()-1);
		if(key.startsWith("\n"))
			key = key.substring(1);
		keys.add(key);
	}

	/**
	 * A simple parser that parses keys from CSV and takes into consideration both key/value pairs that can occur within quotes and escaped quotes. 
	 * This makes the keys capable of supporting: "test ,test, test",test,test,test,"test""escaped""quotes",test,test
	 * 
	 * @param keysString The CSV string that contains the keys.
	 * @return A list of keys found within the string.
	 */
	public List<String> getKeysFromString(String keysString){
		// Quote characters are kept in the builder and the outer pair is removed by addKey.
		// Example: "a,,b" yields [a, "", b], "a," yields only [a], and an empty string yields an
		// empty list.
		List<String> keys = new ArrayList<String>();
		StringBuilder sb = null;
		boolean openingQuote = false;
		for(int i=0; i<keysString.length(); i++) {
			// The builder is created lazily, so a comma right after a comma still adds an empty
			// key.
			if(sb == null)
				sb = new StringBuilder();
			char c = keysString.charAt(i);
			if(c == '"') {
				if(openingQuote == false) {
					openingQuote = true;
				} else {
					if(i+1 < keysString.length() && keysString.charAt(i+1) == '"') {
						i++;
					} else {
						openingQuote = false;
					}
				}
			}
			if(c == ',' && openingQuote == false) {
				addKey(sb, keys);
				sb = null;
			} else {
				sb.append(c);
				// The last key is added only when the final character is not a comma.
				if(i == keysString.length()-1 )
					addKey(sb, keys);
			}
		}
		return keys;
	}

	public Chunk(Map<String, Object> metaData, long bodyLength) {
		this(metaData, null, bodyLength, null);
	}

	public Map<String, Object> getMetaData() {
		return metaData;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public List<String> getKeys() {
		return keys;
	}

	/**
	 * Did we reach the end of the chunk?
	 * 
	 * @return A boolean value that indicates if the end of the chunk was reached.
	 * @throws IOException
	 */
	public boolean isChunkReadingFinished() throws IOException {
		return finishedReadingChunk;
	}

	private void indicateFinished(){
		finishedReadingChunk = true;
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Finished reading chunk.");
	}

	private boolean isBreakingChar(char c){
		return (c == ',' || c == '\n' || c == '\r');
	}

	/**
	 * Read and returns the next field within the CSV input stream while taking quotes into consideration as field separators. For example,
	 * ["a, b", c, d] is returned as ["a, b", "c" and "d"]
	 * 
	 * @return The next field if found within the CSV chunk.
	 * @throws IOException
	 */
	public String getNextField() throws IOException {
		// Bytes are collected and decoded once as UTF-8, so multi-byte characters are not split.
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		int c = 0;
		boolean openingQuote = false;
		try {
			while ((c = inputStream.read()) != -1) {
				this.numBytesRead++;

				if ((char) c == '"' )  {
					if(openingQuote == false) {
						openingQuote = true;
					} else {
						// Needs a stream that supports mark. Reset pushes a separator back, so the
						// next pass counts it and ends the field. A second quote is consumed and
						// counted, leaving a single quote in the field.
						inputStream.mark(1);
						int peek = inputStream.read();
						if((char) peek == '"' ) { 
							numBytesRead++;
						} else if (isBreakingChar((char)peek)){
							openingQuote = false;
							inputStream.reset();
						}
					}

				}
				if (openingQuote == false && isBreakingChar((char) c)) {
					// Reading stops at bodyLength - 1, so this method leaves the body's final byte
					// in the stream.
					if(numBytesRead == bodyLength - 1){
						indicateFinished();
					}
					break;
				} else {
					sb.write(c);
					if(numBytesRead == bodyLength - 1){
						indicateFinished();
						break;
					}
				}
			}
			// EOF also marks the chunk finished, so a caller's read loop ends.
			if (c == -1) {
				LOGGER.error("Reached EOF in input stream.");
				indicateFinished();
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
		// The field is trimmed first, so quotes are stripped only when they sit at both ends after
		// trimming.
		String field = new String(sb.toByteArray(), "utf-8").trim();
		if(field.startsWith("\"") && field.endsWith("\""))
			field = field.substring(1, field.length()-1);
		return field;
	}

}
