package oracle.ord.media.jai.io;

import java.io.IOException;

/**
 * This interface defines an API for a stream which also includes
 * random access to write the contents.
 * This is essentially an output version of the SeekableStream interface.
 */
public interface SeekableOutputStream
{
  /**
   * Returns the length of the stream.
   */
  public long length()
      throws IOException;

  /**
   * Returns the 0-based position of the next byte to be written to the stream.
   */
  public long getFilePointer()
      throws IOException;

  /**
   * Sets the 0-based position of the next byte to be written to the stream.
   * A value of <code>0</code> indicates the first byte of data.
   */
  public void seek(long bytes)
      throws IOException;

  /**
   * Writes a single byte to the stream.
   *
   * @param b the byte to write, in the low 8 bits.
   */
  public void write(int b)
      throws IOException;

  /**
   * Writes all bytes of a caller-supplied <code>byte</code> array
   * to the stream.
   *
   * @param b the data to write.
   */
  public void write(byte b[])
      throws IOException;

  /**
   * Writes a number of bytes from a caller-supplied <code>byte</code>
   * array to the stream.
   *
   * @param b the data to write.
   * @param off the start offset of the data to be written.
   * @param len the number of bytes to write.
   */
  public void write(byte b[], int off, int len)
      throws IOException;

  /**
   * Flushes any buffered data to the stream.
   */
  public void flush()
      throws IOException;

  /**
   * Closes this stream and releases any system resources associated
   * with it.
   */
  public void close()
      throws IOException;
}
