package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * This class provides a SeekableOutputStream that can write into
 * an Oracle database Large Object (LOB) of type BLOB. Small writes are
 * buffered into larger blocks.
 * <p>
 * The contents of the buffer are flushed whenever the buffer becomes full
 * or whenever a seek() is issued to a location outside of the buffer.
 * <p>
 * The class maintains the high-water mark of the bytes written.
 */
public class BlobOutputStream extends OutputStream
    implements SeekableOutputStream
{
  // ----------
  // Constants
  // ----------
  static final int INVALID = 0;
  static final int OPEN    = 1;
  static final int CLOSED  = 2;

  // ----------------------
  // Objects and Variables
  // ----------------------

  BLOB       lob;
  int      state = INVALID;
  byte[]   buffer;
  /**
   * The size of the buffer array.  This is precalculated to prevent
   * continually accessing the array's length.
   */
  int    bufferSize;
  /**
   * the 0-based file position of the start of the buffer,
   */
  long   bufferStartPos = 0;
  /**
   * the current 0-based offset of the next byte to be written into the buffer.
   * When bufferPos == bufferSize, the buffer is completely full.
   * This is relative to the start of the buffer.
   */
  int    bufferPos      = 0;
  /**
   * the maximum offset that has been written into the buffer.
   * This is needed in order to properly localize updates to
   * only the region of the buffer that is needed.
   */
  int    bufferTop      = 0;
  /**
   * The high watermark of the largest offset written into the
   * blob, represented as an absolute 0-based offset.
   */
  long   highWater = 0;
  /**
   * message of last exception caught from database. If no exceptions
   * have occurred, this field will be null.
   */
  String dbErrorMsg = null;

  // ------------
  // Constructor
  // ------------
  /**
   * Create a new BlobOutputStream that writes into the BLOB lob passed
   */
  public BlobOutputStream(BLOB blob)
      throws IOException, SQLException
  {
    this(blob, blob.getBufferSize());
  }

  /**
   * Create a new BlobOutputStream that writes into the BLOB lob passed
   * with a requested buffer size.
   * This constructor has the side-effect of trimming the lob down to length 0.
   */
  public BlobOutputStream(BLOB lob, int chunkSize)
      throws IOException, SQLException
  {
    // verify chunkSize
    if (chunkSize < 1) {
      throw new IOException("Non-positive chunkSize specified for " +
                            "BlobOutputStream");
    }

    // verify blob
    if (null == lob) {
      throw new IOException("Null blob passed specified for " +
                            "BlobOutputStream");
    }

    // clear the blob: by definition, this removes any contents
    // that the blob may originally have contained.
    lob.trim(0);
    this.lob = lob;

    // allocate the transfer buffer
    bufferSize = chunkSize;
    buffer = new byte[bufferSize];
    state = OPEN;
  }

  // --------------------
  // SeekableStream API
  // --------------------
  /**
   * Returns the length of the new BLOB, which is the high watermark of
   * the file pointer that has been seen.
   */
  public long length()
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to get length() of closed BLOB stream");
    }
    return highWater;
  }

  public long getFilePointer()
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to getFilePointer() of closed " +
                            "BlobOutputStream");
    }
    return (bufferStartPos + bufferPos);
  }

  public void seek(long pos)
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to seek() closed BLOB stream");
    }

    // trap whenever the resulting seek is negative
    if (pos < 0) {
      throw new IOException("Attempted to seek before start of BLOB stream");
    }

    // check to see if the new seek position is in the current buffer
    if ((pos >= bufferStartPos) &&
      (pos < bufferStartPos + bufferPos)) { // buffer stays live
      // top gets set when seek is first done.  The first part
      // is there in case there is more than one seek before the
      // next write.
      if (bufferPos > bufferTop) {
        bufferTop = bufferPos;
      }

      // adjust buffer position to new spot within buffer
      bufferPos = (int) (pos - bufferStartPos);
    } else {
      // Seek is outside of buffer; trigger a flush dump
      // and set a buffer discard.
      flushBuffer();

      bufferStartPos = pos;
      bufferPos = 0;
      bufferTop = 0;
    }
  }

  public void write(int b)
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to write() closed BLOB stream");
    }

    // dump the buffer if it is full, otherwise add the byte to the buffer
    if (bufferPos >= bufferSize) {
      flushBuffer();
    }

    // write the byte into the buffer
    buffer[bufferPos++] = (byte) b;
    if (bufferStartPos + bufferPos > highWater) {
      highWater = bufferStartPos + bufferPos;
    }
  }

  public void write(byte[] b)
      throws IOException
  {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len)
      throws IOException
  {
    if (null == b) {
      throw new NullPointerException("Null array reference passed to BLOB " +
                                     "stream write");
    }

    if (OPEN != state) {
      throw new IOException("Attempted to write() closed BLOB stream");
    }

    if (off < 0) {
      throw new IndexOutOfBoundsException("Attempted BLOB stream write " +
                                          "with negative buffer offset");
    }

    if (len < 0) {
      throw new IndexOutOfBoundsException("Attempted BLOB stream write " +
                                          "with negative buffer length");
    }

    if (off + len > b.length) {
      throw new IndexOutOfBoundsException("Attempted BLOB stream write " +
                                          "would overrun buffer");
    }

    // if nothing was requested, nothing is written
    if (0 == len) {
      return;
    }

    // dump the buffer if it is full
    if (bufferPos >= bufferSize) {
      flushBuffer();
    }

    int srcOffset = off;
    int toTransfer;
    int finalOffset = off + len;

    // transfer the data to the buffer, flushing as the
    // buffer fills up.
    while (srcOffset < finalOffset) {
      toTransfer = finalOffset - srcOffset;
      if (toTransfer > bufferSize - bufferPos) {
        toTransfer = bufferSize - bufferPos;
      }
      System.arraycopy(b, srcOffset, buffer, bufferPos, toTransfer);
      srcOffset += toTransfer;
      bufferPos += toTransfer;

      // If the buffer has filled up, flush it.
      if (bufferPos >= bufferSize) {
        flushBuffer();
      }
    }
    if (bufferStartPos + bufferPos > highWater) {
      highWater = bufferStartPos + bufferPos;
    }
  }

  public void flush()
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to flush a closed BLOB stream");
    }
    flushBuffer();
  }

  public void close()
      throws IOException
  {
    if (OPEN == state) {
      flushBuffer();
      state = CLOSED;
    }
  }

  /**
   * Returns true if a database error message has been recorded.
   * @see #getDBErrorMessage
   */
  public boolean hasDBErrorMessage()
  {
    return dbErrorMsg != null;
  }

  /**
   * Returns the message of the last SQLException caught while
   * writing to the BLOB. If no SQLException has occurred,
   * returns null.
   */
  public String getDBErrorMessage()
  {
    return dbErrorMsg;
  }

  // -----------------------
  // Private Interface
  // -----------------------

  /**
   * Sets the dbErrorMsg to the given String.  If the String is null,
   * there has been no error.
   */
  protected void setDBErrorMessage(String msg)
  {
    dbErrorMsg = msg;
  }

  protected void setDBErrorMessage(SQLException e)
  {
    setDBErrorMessage(e.getMessage());
  }

  /**
   * An Object.finalize() method.  Is called upon cleanup.
   * Uses close() to perform the cleanup.
   */
  protected void finalize()
      throws Throwable
  {
    close();
  }

  /**
   * Writes the buffer into the blob stream
   */
  protected void flushBuffer()
      throws IOException
  {
    // trap any writes directly operating on the buffer, in
    // which the top needs to be set.
    if (bufferPos > bufferTop) {
      bufferTop = bufferPos;
    }

    // Don't write the BLOB unless the buffer holds something.
    if (bufferTop < 1) {
      return;
    }

    try {
      if (bufferTop >= bufferSize) {
        // full buffer: write the whole array
        lob.putBytes(bufferStartPos + 1, buffer);
      } else {
        // partial buffer: write only up to bufferTop
        lob.putBytes(bufferStartPos + 1, buffer, bufferTop);
      }
      bufferStartPos += bufferPos;
      bufferPos = 0;
      bufferTop = 0;
    }
    catch (Exception e) {
      // track database error message
      if (e instanceof SQLException) {
        setDBErrorMessage((SQLException)e);
      }
      // always throw IOException
      throw new IOException(e.getMessage());
    }
  }
} // end class BlobOutputStream
