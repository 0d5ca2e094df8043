package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BFILE;

/**
 * This class provides a SeekableStream that can read from
 * an Oracle database Large Object (LOB) of type BFILE. Blocks of data
 * are buffered, and the BFILE length is obtained once in the constructor.
 * <p>
 * This stream can only be used to read through a BFILE. It cannot be used
 * to write.
 */
public class BfileInputStream extends SeekableStream {
  // ----------
  // Constants
  // ----------
  private static final int DEFAULT_BUFFER_SIZE = 32512;
  private static final int INVALID = 0;
  private static final int OPEN    = 1;
  private static final int CLOSED  = 2;

  // ----------------------
  // Objects and Variables
  // ----------------------
  BFILE      file;        // handle for the source data
  long       fileLength;  // the length of the file in bytes
  int      state = INVALID;
  /** the file was already open before this stream was created. */
  boolean  filePreviouslyOpen = false;
  /** transfer buffer for blocks of bytes. */
  byte[]   buffer;
  /**
   * The size of the buffer array.  This is precalculated to prevent
   * continually accessing the array's length.
   */
  int    bufferSize;
  /**
   * The buffer corresponds to 1-based BFILE positions
   * bufferStartPos to (bufferStartPos + bufferSize - 1).  The
   * actual number of bytes buffered is in bufferCount.
   */
  long   bufferStartPos = 1;
  /** number of bytes in the buffer. */
  int    bufferCount    = 0;
  /**
   * the 0-based offset of the next byte to be read from the buffer.
   * When bufferPos == bufferCount, the buffer is empty. This is
   * relative to the start of the buffer.
   */
  int    bufferPos      = 0;
  /**
   * message of last exception caught from database. If no exceptions
   * have occurred, this field will be null.
   */
  String   dbErrorMsg = null;

  // ------------
  // Constructor
  // ------------

  /**
   * Create a new BfileInputStream that reads from the BFILE blob passed
   */
  public BfileInputStream(BFILE bfile)
      throws IOException, SQLException
  {
    this(bfile, DEFAULT_BUFFER_SIZE);
  }

  /**
   * Create a new BfileInputStream that reads from the BFILE blob passed
   * with a requested buffer size.
   */
  public BfileInputStream(BFILE bfile, int chunkSize)
      throws IOException, SQLException
  {
    if (chunkSize < 1) {
      throw new IOException("Non-positive chunkSize specified for " +
                            "BfileInputStream");
    }
    if (null == bfile) {
      throw new IOException("Null BFILE passed specified for " +
                            "BfileInputStream");
    }
    if (!bfile.fileExists()) {
      throw new IOException("File does not exist for BfileInputStream");
    }

    file = bfile;

    // Obtain the length of the BFILE.
    fileLength = file.length();

    // Open the BFILE using the locator
    if (file.isFileOpen()) {
      // close() only closes the BFILE if this stream opened it, so a file the caller opened stays
      // open.
      filePreviouslyOpen = true;
    } else {
      filePreviouslyOpen = false;
      file.openFile();
    }

    // Initialize the Mark position.
    markPos = -1;

    // allocate the transfer buffer
    if (chunkSize > fileLength) {
      // The cast cannot overflow because fileLength is below chunkSize, an int. A zero-length
      // BFILE gets a zero-length buffer, and hasData() then returns false before any fetch.
      bufferSize = (int) fileLength;
    } else {
      bufferSize = chunkSize;
    }

    buffer = new byte[bufferSize];
    state = OPEN;
  }

  // --------------------
  // SeekableStream API
  // --------------------

  /** Returns the source BFILE. */
  public BFILE getBFILE()
  {
    return file;
  }

  public long getFilePointer()
      throws IOException
  {
    if (OPEN != state) {
      return -1;
    }
    // bufferStartPos is 1-based, so subtract 1 to get the 0-based pointer. For example, start 1
    // with 4 bytes consumed gives 4.
    return bufferStartPos + bufferPos - 1;
  }

  public int read()
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to read() closed BFILE stream");
    }

    // Checking remaining() first means a read at end-of-file issues no database fetch.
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
      throw new NullPointerException("Null array reference passed to BFILE " +
                                     "stream read.");
    }

    if (OPEN != state) {
      throw new IOException("Attempted to read() closed BFILE stream");
    }

    if (off < 0) {
      throw new IndexOutOfBoundsException("Attempted BFILE stream read " +
                                          "with negative buffer offset");
    }

    if (len < 0) {
      throw new IndexOutOfBoundsException("Attempted BFILE stream read " +
                                          "with negative buffer length");
    }

    if (off + len > b.length) {
      throw new IndexOutOfBoundsException("Attempted BFILE stream read " +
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
      throw new IOException("Couldn't read at least one byte from BFILE");
    }

    // Transfer bytes from the buffer until the user's request is satisfied,
    // or until the file is exhausted.

    int srcOffset = off;
    int destOffset = off;
    int toTransfer;
    int finalOffset = off + len;

    // The hasData() call above guarantees at least one byte, so every pass copies at least one
    // byte. Fewer than len bytes are returned only when hasData() finds no more data.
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

  /**
   * pos is 0-based, and adding 1 gives the BFILE position. The buffer is reused only if that
   * position lies within the bytes actually fetched. Otherwise the buffer is emptied so the next
   * read fetches from there. Seeking past the end is allowed: remaining() then reports 0 and
   * read() returns -1.
   */
  public void seek(long pos)
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attemped to seek() closed BFILE stream");
    }

    if (pos < 0) {
      throw new IOException("Attempted to seek before start of BFILE");
    }

    // Attempt to use buffered data for the seek
    if (((pos + 1) >= bufferStartPos) &&
        ((pos + 1) < bufferStartPos + bufferCount))
    {
      // Use data in the buffer
      bufferPos = (int) ((pos + 1) - bufferStartPos);
      return;
    }

    // Data buffered is not in the buffer.
    // set buffer for the seek
    bufferStartPos = pos + 1;
    bufferPos = 0;
    bufferCount = 0;
  }

  public boolean canSeekBackwards()
  {
    return true;
  }

  /**
   * markPos is stored as a 1-based BFILE position, unlike the 0-based seek argument, so reset()
   * compares it with bufferStartPos unchanged. readLimit is not used, and the mark stays until
   * another mark() replaces it.
   */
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
      throw new IOException("Attemped to reset() closed BFILE stream");
    }

    // -1 is the no-mark value set in the constructor.
    if (-1 == markPos) {
      throw new IOException("Attempted to reset an unmarked BFILE stream.");
    }

    // Attempt to use buffered data to for the reset
    if ((markPos >= bufferStartPos) &&
        (markPos < bufferStartPos + bufferCount))
    {
      // Use data in the buffer
      bufferPos = (int) (markPos - bufferStartPos);
      return;
    }

    // data buffered is not in the buffer.
    // set buffer for the reset
    bufferStartPos = markPos;
    bufferPos = 0;
    bufferCount = 0;
  }

  public long skip(long n)
      throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attemped to skip() closed BFILE stream");
    }

    // protect against invalid values
    if (n <= 0) {
      return 0;
    }

    // If skipping beyond the end, set the buffer beyond the end
    // and return the number of bytes skipped.
    if (n > remaining()) {
      long skipped = remaining();
      // fileLength + 1 is one past the last 1-based position, so remaining() becomes 0 and reads
      // return -1.
      bufferStartPos = fileLength + 1;
      bufferPos = 0;
      bufferCount = 0;
      return skipped;
    }

    // if the new position is in the buffer, adjust the buffer
    // current position to the skip location
    if (n < (bufferCount - bufferPos)) {
      // The strict comparison sends a skip that lands exactly at the buffer end to the refill path
      // below.
      bufferPos += (int) n;
      return n;
    }

    // new position is not in the current buffer.  Reset the buffer
    bufferStartPos += bufferPos + n;
    // The empty buffer makes hasData() fetch from bufferStartPos, now start + consumed + n. For
    // example, 1 + 10 + 5 gives 16, which is file pointer 15.
    bufferPos = 0;
    bufferCount = 0;

    // return number of bytes skipped
    return n;
  }

  public void close()
      throws IOException
  {
    // Close the BFILE stream only if it was not
    // previously open at the time this stream was initialized,
    // and only once.
    if (!filePreviouslyOpen && OPEN == state) {
      // If closeFile() throws, state stays OPEN, so a later close() tries again.
      try {
        file.closeFile();
      }
      catch (Exception e) {
        // track database error message
        if (e instanceof SQLException) {
          setDBErrorMessage((SQLException)e);
        }
        // always throw IOException
        throw new IOException(e.getMessage());
      }
    } // close only if not open previously

    // state is set even when the file was previously open, so a second close() never calls
    // closeFile().
    state = CLOSED;
    super.close();
  }

  public long remaining()
  {
    if (OPEN != state) {
      return 0;
    }

    // The current 1-based position is bufferStartPos + bufferPos. With fileLength 100 at position
    // 1, this gives 100 bytes left.
    long left = fileLength - (bufferStartPos + bufferPos) + 1;

    if (left > 0) {
      return left;
    }

    return 0;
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
   * accessing the BFILE. If no SQLException has occurred,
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
    // If the buffer is empty, refill it from the BFILE
    // It is possible that bufferCount is < the buffer size,
    // if the last read request for the buffer asked for
    // more bytes than were available in the file.
    if (bufferPos >= bufferCount) {
      // Set start position up to and past the last
      // position consumed, if something was read
      bufferStartPos += bufferPos;
      // Advancing bufferStartPos by the consumed bytes slides the window forward. After seek,
      // reset or skip both counters are 0, so the fetch starts exactly at the new position.
      bufferPos = 0;

      // if bufferStartPos > fileLength, we are past the end of the file
      if (bufferStartPos > fileLength) {
        return false;
      }

      // obtain a fresh buffer of data from the file
      try {
        // getBytes takes a 1-based position and may return fewer than bufferSize bytes near the
        // end of the file.
        bufferCount = file.getBytes(bufferStartPos, bufferSize, buffer);
      }
      catch (Exception e) {
        // track database error message
        if (e instanceof SQLException) {
          // The SQL message is kept for getDBErrorMessage() before it is rethrown as an
          // IOException.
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
} // end class BfileInputStream
