package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * This class provides a SeekableStream that can read from
 * an Oracle database Large Object (LOB). Blocks of data are buffered,
 * and the BLOB length is obtained once in the constructor.
 */
public class BlobInputStream extends SeekableStream {
  // ----------
  // Constants
  // ----------

  private static final int INVALID = 0;
  private static final int OPEN    = 1;
  private static final int CLOSED  = 2;

  // ----------------------
  // Objects and Variables
  // ----------------------

  BLOB       lob;        // handle for the source data
  long       lobLength;  // the length of the blob
  int      state = INVALID;

  byte[]   buffer;     // transfer buffer for blocks of bytes
  /**
   * The size of the buffer array.  This is precalculated to prevent
   * continually accessing the array's length.
   */
  int    bufferSize;
  /**
   * The buffer corresponds to 1-based LOB positions
   * bufferStartPos to (bufferStartPos + bufferSize - 1).  The
   * actual number of bytes buffered is in bufferCount.
   */
  long   bufferStartPos = 1;
  /**
   * number of bytes in the buffer.
   */
  int    bufferCount = 0;
  /**
   * the 0-based offset of the next byte to be read from the buffer.
   * When bufferPos == bufferCount, the buffer is empty. This is
   * relative to the start of the buffer.
   */
  int    bufferPos = 0;

  /**
   * message of last exception caught from database. If no exceptions
   * have occurred, this field will be null.
   */
  String   dbErrorMsg = null;

  // ------------
  // Constructor
  // ------------

  /**
   * Create a new BlobInputStream that reads from the BLOB lob passed
   */
  public BlobInputStream(BLOB blob)
      throws IOException, SQLException
  {
    this(blob, blob.getBufferSize());
  }

  /**
   * Create a new BlobInputStream that reads from the BLOB lob passed
   * with a requested buffer size.
   */
  public BlobInputStream(BLOB lob, int chunkSize)
      throws IOException, SQLException
  {
    if (chunkSize < 1) {
      throw new IOException("Non-positive chunkSize specified for BlobInputStream");
    }

    if (null == lob) {
      throw new IOException("Null BLOB passed specified for BlobInputStream");
    }

    this.lob = lob;

    // Obtain the length of the BLOB.
    lobLength = this.lob.length();

    // Initialize the Mark position.
    markPos = -1;

    // allocate the transfer buffer
    if (chunkSize > lobLength) {
      bufferSize = (int) lobLength;
    } else {
      bufferSize = chunkSize;
    }

    buffer = new byte[bufferSize];
    state = OPEN;
  }

  // --------------------
  // SeekableStream API
  // --------------------

  /** Returns the source BLOB. */
  public BLOB getBLOB()
  {
    return lob;
  }

  public long getFilePointer()
      throws IOException
  {
    if (OPEN != state) {
      return -1;
    }
    return bufferStartPos + bufferPos - 1;
  }

  public int read()
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to read() closed BLOB stream");
    }

    if (remaining() == 0) { // at end-of-file
      return -1;
    }

    // make sure there is data in the buffer
    if (!hasData()) {
      return -1;
    }

    // buffer has bytes - return one
    return (0xff & buffer[bufferPos++]);
  }

  public int read(byte[] b)
      throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len)
      throws IOException
  {
    if (null == b) {
      throw new NullPointerException("Null array reference passed to BLOB " +
                                     "stream read.");
    }

    if (OPEN != state) {
      throw new IOException("Attempted to read() closed BLOB stream");
    }
    if (off < 0) {
      throw new IndexOutOfBoundsException("Attempted BLOB stream read " +
                                          "with negative buffer offset");
    }
    if (len < 0) {
      throw new IndexOutOfBoundsException("Attempted BLOB stream read " +
                                          "with negative buffer length");
    }
    if (off + len > b.length) {
      throw new IndexOutOfBoundsException("Attempted BLOB stream read " +
                                          "would overflow buffer");
    }

    // if nothing was requested, nothing is read
    if (0 == len) {
      return 0;
    }

    if (remaining() == 0) { // at end-of-file
      return -1;
    }


    // Make sure there is data in the buffer.  If not, then the
    // buffer is refilled.

    if (!hasData()) {
      throw new IOException("Couldn't read at least one byte from BLOB");
    }

    // Transfer bytes from the buffer until the user's request is satisfied,
    // or until the BLOB is exhausted.

    int srcOffset = off;
    int destOffset = off;
    int toTransfer;
    int finalOffset = off + len;

    do {
      toTransfer = finalOffset - destOffset;
      if (toTransfer > bufferCount - bufferPos) {
        toTransfer = bufferCount - bufferPos;
      }
      System.arraycopy(buffer, bufferPos, b, destOffset, toTransfer);
      destOffset += toTransfer;
      bufferPos += toTransfer;
    } while ((destOffset < finalOffset) && hasData());

    // return the number of bytes transferred
    return destOffset - srcOffset;
  }

  public void seek(long pos)
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attemped to seek() closed BLOB stream");
    }

    if (pos < 0) {
      throw new IOException("Attempted to seek before start of BLOB");
    }

    // Attempt to use buffered data for the seek
    if (((pos + 1) >= bufferStartPos) &&
        ((pos + 1) < bufferStartPos + bufferCount)) {
      // Use data in the buffer
      bufferPos = (int) ((pos + 1) - bufferStartPos);
      return;
    } else { // Data buffered is not in the buffer.
      // set buffer for the seek
      bufferStartPos = pos + 1;
      bufferPos = 0;
      bufferCount = 0;
    }
  }

  public boolean canSeekBackwards()
  {
    return true;
  }

  public void mark(int readLimit)
  {
    markPos = bufferStartPos + bufferPos;
  }

  public boolean markSupported()
  {
    return true;
  }

  public void reset()
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attemped to reset() closed BLOB stream");
    }
    if (-1 == markPos) {
      throw new IOException("Attempted to reset an unmarked BLOB stream.");
    }

    // Attempt to use buffered data to for the reset
    if ((markPos >= bufferStartPos) &&
        (markPos < bufferStartPos + bufferCount)) {
      // Use data in the buffer
      bufferPos = (int) (markPos - bufferStartPos);
      return;
    } else { // data buffered is not in the buffer.
      // set buffer for the reset
      bufferStartPos = markPos;
      bufferPos = 0;
      bufferCount = 0;
    }
  }

  public long skip(long n)
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attemped to skip() closed BLOB stream");
    }

    // protect against invalid values
    if (n <= 0) {
      return 0;
    }

    // If skipping beyond the end, set the buffer beyond the end and
    // return the number of bytes skipped
    if (n > remaining()) {
      long skipped = remaining();
      bufferStartPos = lobLength + 1;
      bufferPos = 0;
      bufferCount = 0;
      return skipped;
    }

    // if the new position is in the buffer, adjust the buffer
    // current position to the skip location
    if (n < (bufferCount - bufferPos)) {
      bufferPos += (int) n;
      return n;
    } else { // new position is not in the current buffer.  Reset the buffer
      bufferStartPos += bufferPos + n;
      bufferPos = 0;
      bufferCount = 0;
    }

    // return number of bytes skipped
    return n;
  }

  public void close()
      throws IOException
  {
    state = CLOSED;
    super.close();
  }

  public long remaining()
  {
    if (OPEN != state) {
      return 0;
    }
    long left = lobLength - (bufferStartPos + bufferPos) + 1;
    if (left > 0) {
      return left;
    } else {
      return 0;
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
   * accessing the BLOB. If no SQLException has occurred,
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
   * Returns true if the buffer contains data.
   */
  private boolean hasData()
      throws IOException
  {
    // If the buffer is empty, refill it from the BLOB
    // It is possible that bufferCount is < the buffer size, if
    // the last read request for the buffer asked for more bytes
    // than were available in the file.
    if (bufferPos >= bufferCount) {
      // Set start position up to and past the last
      // position consumed, if something was read
      bufferStartPos += bufferPos;
      bufferPos = 0;

      // if bufferStartPos > lobLength, we are past the end of the file
      if (bufferStartPos > lobLength) {
        return false;
      }

      // obtain a fresh buffer full of data from the file
      try {
        bufferCount = lob.getBytes(bufferStartPos, bufferSize, buffer);
      }
      catch (Exception e) {
        // track database error message
        if (e instanceof SQLException) {
          setDBErrorMessage((SQLException)e);
        }
        // always reset bufferCount
        bufferCount = 0;
        // always throw IOException
        throw new IOException(e.getMessage());
      }

      // No bytes fetched means there is no more data.
      if (bufferCount < 1) {
        return false;
      }
    }
    return true;
  }
} // end class BlobInputStream
