/*
 * A checked exception carrying a message, a cause, or both, which callers must catch or declare.
 */
package com.splunk.itsi.search.chunk;

public class EndOfIOStream extends Exception {
  public EndOfIOStream(String message) {
	  super(message);
  }
  
  public EndOfIOStream(Throwable throwable) {
	  super(throwable);
  }

  public EndOfIOStream(String message, Throwable throwable) {
    super(message, throwable);
  }
}
