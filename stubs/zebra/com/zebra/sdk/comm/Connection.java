// Stand-in for the Zebra SDK's Connection: a byte link to a printer. Each kind opens its link and
// sets the streams; writing and reading the printer's answers are shared.
package com.zebra.sdk.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class Connection {
  protected InputStream in;
  protected OutputStream out;
  private Closeable link;

  /** Opens the link, sets in and out, and returns what close() closes. */
  protected abstract Closeable connect() throws IOException;

  public void open() throws ConnectionException {
    try {
      link = connect();
    } catch (IOException | RuntimeException e) {
      throw new ConnectionException("Cannot open connection: " + e.getMessage());
    }
  }

  public void close() throws ConnectionException {
    try {
      if (link != null) link.close();
    } catch (IOException e) {
      throw new ConnectionException(e.getMessage());
    } finally {
      link = null;
    }
  }

  public boolean isConnected() {
    return link != null;
  }

  public void write(String text) throws ConnectionException {
    try {
      out.write(text.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
    } catch (IOException | RuntimeException e) {
      throw new ConnectionException("Cannot write: " + e.getMessage());
    }
  }

  /** Reads the answer until it holds count marks. */
  public String read(char mark, int count) throws ConnectionException {
    StringBuilder answer = new StringBuilder();
    byte[] buffer = new byte[1024];
    try {
      while (answer.chars().filter(c -> c == mark).count() < count) {
        int n = in.read(buffer);
        if (n < 0) throw new IOException("connection closed");
        answer.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
      }
    } catch (IOException | RuntimeException e) {
      throw new ConnectionException("Cannot read: " + e.getMessage());
    }
    return answer.toString();
  }
}
