package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * This class extends BlobOutputStream and allows substitution of the
 * BLOB that is receiving the data.
 */
public class ExtBlobOutputStream extends BlobOutputStream
{
  public ExtBlobOutputStream(BLOB blob)
      throws IOException, SQLException
  {
    super(blob);
  }

  public ExtBlobOutputStream(BLOB blob, int bufferSize)
      throws IOException, SQLException
  {
    super(blob, bufferSize);
  }

  /**
   * Returns the BLOB that is receiving the data.
   * A call to getBLOB() has the side-effect of
   * flushing any waiting data in the buffer.
   */
  public BLOB getBLOB()
        throws IOException
  {
    // Flushing first makes the returned BLOB hold every byte written so far.
    flushBuffer();
    return lob;
  }

  /**
   * Replaces the BLOB receiving the data. Writing continues at the
   * end of the new BLOB.
   */
  public void setBLOB(BLOB newBlob)
      throws IOException, SQLException
  {
    if (null == newBlob) {
      throw new IOException("Null blob passed specified for BlobOutputStream");
    }

    // the waiting data goes to the old BLOB; this empties the buffer
    flushBuffer();
    lob = newBlob;

    // use the new buffer size if it has changed
    int chunkSize = lob.getBufferSize();
    // The buffer is reallocated only when the new BLOB's chunk size differs. The old buffer is
    // already empty after flushBuffer().
    if (chunkSize != bufferSize) {
      bufferSize = chunkSize;
      buffer = new byte[bufferSize];
    }

    // initialize the pointers
    bufferPos = 0;
    // Starting at the new BLOB's length makes further writes append rather than overwrite.
    highWater = lob.length();
    bufferStartPos = highWater;
    state = OPEN;
  }
}
