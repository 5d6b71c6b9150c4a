package com.splunk.itsi.search.chunk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * ChunkIO class for handling chunk IO with Splunk.
 *
 */
public class ChunkIO {

	static final Logger LOGGER = LogManager.getLogger(ChunkIO.class.getName());

	/**
	 * Volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile ChunkIO instance = null;
	private final BufferedInputStream inputStream;
	private final BufferedOutputStream outputStream;
	private final Pattern regexPattern;

	/**
	 * Null streams fall back to stdin and stdout.
	 */
	private ChunkIO(InputStream in, OutputStream out) {
		if (in == null) {
			in = System.in;
		}
		if (out == null) {
			out = System.out;
		}
		inputStream = new BufferedInputStream(in);
		outputStream = new BufferedOutputStream(out);
		// Matches a header such as "chunked 1.0,20,150" (metaLength 20, bodyLength 150), with
		// optional spaces and an optional trailing carriage return.
		regexPattern = Pattern
				.compile("chunked\\s+1.0\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:\\r)?");
	}

	/**
	 * Only the first call's streams are used. Later arguments are ignored and the same instance is
	 * returned.
	 */
	public static ChunkIO getInstance(InputStream in, OutputStream out) {
		if (instance == null) {
			synchronized (ChunkIO.class) {
				if (instance == null) {
					instance = new ChunkIO(in, out);
				}
			}
		}
		return instance;
	}

	public BufferedInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * A buffered output stream for sending messages to Splunk.
	 * 
	 * @return A buffered output stream that can be used for writing messages to Splunk.
	 */
	public BufferedOutputStream getOutputStream() {
		return outputStream;
	}

	private Map<String, Object> readMetaData(int length) throws IOException, EndOfIOStream {
		int read;
		int actualRead = 0;
		byte[] buffer = new byte[length];
		// A single read may return fewer bytes than asked, so it loops until the full length
		// arrives. EOF partway through throws EndOfIOStream. A length of 0 yields null metadata.
		while (actualRead < length) {
			read = inputStream.read(buffer, actualRead, length - actualRead);
			if ( -1 == read) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Reached EOF/pipe closed while " + "reading chunk body.");
				}
				throw new EndOfIOStream("Reached EOF while reading chunk body.");
			} else {
				actualRead += read;
			}
		}
		return getMetaDataMap(buffer);
	}

	private ObjectMapper getObjectMapper() {
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		return mapper;
	}

	/**
	 * Deserialize metadata bytes into a map.
	 * 
	 * @param metaData The metadata as JSON bytes.
	 * @return A deserialized map of metadata, or null if there is no metadata.
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public Map<String, Object> getMetaDataMap(byte[] metaData) 
			throws JsonParseException, JsonMappingException, IOException {
		if (metaData == null || metaData.length == 0) {
			return null;
		} else {
			ObjectMapper mapper = getObjectMapper();
			TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
			Map<String, Object> result = mapper.readValue(metaData, typeRef);
			return result;
		}
	}

	/**
	 * The first byte is written before any break check, so a line break read first stays in the
	 * result. After "\r\n", the "\n" begins the next line, which is why addKey strips a leading
	 * "\n".
	 */
	private String readLine(boolean isIncludeBreakingLine, boolean isThrowEOFException) throws IOException, EndOfIOStream 
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = inputStream.read();
		try {
			while (c != -1) {
				line.write(c);
				c = inputStream.read();
				if ( (char)c == '\n' || (char)c == '\r') {
					if(isIncludeBreakingLine) line.write(c);
					break;
				}
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}

		// With isThrowEOFException set, EOF throws even after some bytes were read, so an
		// unterminated last line is never returned.
		if (isThrowEOFException && c == -1) {
			throw new EndOfIOStream("Reached EOF/pipe closed while reading header.");
		}
		return new String(line.toByteArray(), "utf-8");
	}

	/**
	 * Read a complete chunk from the input stream. 
	 * 
	 * @return A Chunk object.
	 * @throws IOException
	 * @throws EndOfIOStream
	 * @throws InterruptedException
	 */
	public Chunk readChunk() throws IOException, EndOfIOStream, InterruptedException {
		Chunk chunk = null;
		String header = readLine(false, true);
		if (header == null || header.length() == 0) {
			Thread.sleep(0);
		} else {
			Matcher matcher = regexPattern.matcher(header);
			int metaLength = 0;
			int bodyLength = 0;
			if (matcher.matches()) {
				// Digits beyond int range make parseInt throw NumberFormatException.
				metaLength = Integer.parseInt(matcher.group(1));
				bodyLength = Integer.parseInt(matcher.group(2));
			} else {
				LOGGER.error("Could not find correct header. Header=" + header);
				throw new IOException("Could not find correct header. Header=" + header);
			}
			Map<String, Object> metaData = readMetaData(metaLength);
			// With no body, no key row is read and no stream is attached.
			if (bodyLength == 0) {
				chunk = new Chunk(metaData, 0);
			} else {
				// The first body line is the CSV key row, read before any field.
				String keysString = readLine(false, true);
				chunk = new Chunk(metaData, getInputStream(), bodyLength, keysString);
			}
		}
		return chunk;
	}

	/**
	 * Read arguments that Splunk passes as a single line of metadata.
	 * 
	 * @return A chunk that represents the arguments that Splunk passes.
	 * @throws IOException
	 * @throws EndOfIOStream
	 * @throws InterruptedException
	 */
	public Chunk readArguments() throws IOException, EndOfIOStream, InterruptedException {
		// Reads a bare JSON line with no chunk header. EOF ends the line without throwing, and an
		// empty line gives null.
		Chunk chunk = null;
		String arguments = readLine(false, false);
		if (arguments != null && arguments.length() != 0) {
			chunk = new Chunk(getMetaDataMap(arguments), 0); 
		}
		return chunk;
	}

	/**
	 * Read metadata for a given string from Splunk and deserialize it into a Map object.
	 * 
	 * @param metaData As a string.
	 * @return A deserialized map of metadata from Splunk.
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public Map<String, Object> getMetaDataMap(String metaData) 
			throws JsonParseException, JsonMappingException, IOException {
		if (metaData == null || metaData.length() == 0) {
			return null;
		} else {
			ObjectMapper mapper = getObjectMapper();
			TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
			Map<String, Object> result = mapper.readValue(metaData, typeRef);
			return result;
		}
	}

	/**
	 * Write a chunk to Splunk. 
	 * 
	 * @param header The header as a UTF-8 encoded byte[].
	 * @param body The body as a UTF-8 encoded byte[].
	 * @throws IOException
	 */
	public void writeChunk(byte[] header, byte[] body)
			throws IOException {
		if (header == null) {
			LOGGER.error("Invalid header to write to output stream.");
			throw new IllegalArgumentException("Header cannot be null. Nothing to write to output stream");
		}
		if (body == null) {
			body = new byte[0];
		}
		// Lengths are byte counts of the arrays. Example: header {"finished":true} (17 bytes) with
		// no body is sent as "chunked 1.0,17,0\n{"finished":true}".
		String chunkHeader = "chunked 1.0," + header.length + "," + body.length;
		outputStream.write(chunkHeader.getBytes());
		outputStream.write("\n".getBytes());
		outputStream.write(header);
		outputStream.write(body);
		// Flushed on every chunk so the reader is not left waiting on buffered output.
		outputStream.flush();
	}

	/**
	 * Write a chunk to Splunk.
	 * 
	 * @param header The header as a string object for which the a byte[] will be extracted using default character encoding (which may cause problems for multi-byte characters).
	 * @param body The body as a string object for which the a byte[] will be extracted using default character encoding (which may cause problems for multi-byte characters).
	 * @throws IOException
	 */
	public void writeChunk(String header, String body) throws IOException {
		if (header == null) {
			LOGGER.error("Invalid header to write to output stream.");
			throw new IllegalArgumentException("Header cannot be null. Nothing to write to output stream.");
		}
		if (body != null) {
			writeChunk(header.getBytes(), body.getBytes());
		} else {
			writeChunk(header.getBytes(), "".getBytes());
		}    
	}

	/**
	 * Send error message to Splunk. This needs to be treated similar to a normal chunk.
	 */
	public void sendErrorMessage(String msg) {
		String metaData = null;
		if (msg == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Error message is empty, so closing connection silently.");
			}
			// With no message, only the finished flag is sent.
			metaData = "{\"finished\":true}";
		} else {
			// Escape the message so it stays a valid JSON string value.
			String escaped = msg.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r");
			metaData = "{\"finished\":true, \"error\": \"" + escaped + "\"}";
		}
		try {
			writeChunk(metaData, null);
		} catch (IOException e) {
			// Wrapped unchecked so callers need not handle IOException when reporting errors.
			throw new IllegalArgumentException("Failed to send error message because of invalid chunk.", e);
		}
	}

}
