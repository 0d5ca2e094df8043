/*
 * Stand-in for Oracle's JDBC driver class oracle.sql.BLOB (the driver is the
 * maker's package and is not used). A BLOB whose bytes are held in memory,
 * with the members that the image library calls; positions are 1-based as
 * in the database.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB implements Blob
{
  /** The chunk size that the database reports for a LOB. */
  private static final int BUFFER_SIZE = 8132;

  private byte[] data;
  private int length;

  /** An empty BLOB. */
  public BLOB()
  {
    this(new byte[0]);
  }

  /** A BLOB holding a copy of the given bytes. */
  public BLOB(byte[] bytes)
  {
    data = bytes.clone();
    length = bytes.length;
  }

  public int getBufferSize() throws SQLException
  {
    return BUFFER_SIZE;
  }

  public long length() throws SQLException
  {
    return length;
  }

  /**
   * Reads up to len bytes from the 1-based position pos into buf.
   * @return the number of bytes read, 0 past the end.
   */
  public int getBytes(long pos, int len, byte[] buf) throws SQLException
  {
    checkPos(pos);
    int n = (int) Math.max(0, Math.min(len, length - (pos - 1)));
    System.arraycopy(data, (int) (pos - 1), buf, 0, n);
    return n;
  }

  public int putBytes(long pos, byte[] bytes) throws SQLException
  {
    return putBytes(pos, bytes, bytes.length);
  }

  /** Writes the first len bytes of bytes at the 1-based position pos. */
  public int putBytes(long pos, byte[] bytes, int len) throws SQLException
  {
    checkPos(pos);
    int end = (int) (pos - 1) + len;
    if (end > data.length)
    {
      data = Arrays.copyOf(data, Math.max(end, 2 * data.length));
    }
    System.arraycopy(bytes, 0, data, (int) (pos - 1), len);
    length = Math.max(length, end);
    return len;
  }

  public void trim(long len) throws SQLException
  {
    if (len < 0 || len > length)
    {
      throw new SQLException("Invalid BLOB trim length " + len);
    }
    length = (int) len;
  }

  public byte[] getBytes(long pos, int len) throws SQLException
  {
    byte[] buf = new byte[len];
    return Arrays.copyOf(buf, getBytes(pos, len, buf));
  }

  public InputStream getBinaryStream() throws SQLException
  {
    return new ByteArrayInputStream(data, 0, length);
  }

  public InputStream getBinaryStream(long pos, long len) throws SQLException
  {
    checkPos(pos);
    return new ByteArrayInputStream(data, (int) (pos - 1), (int) len);
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    throw new SQLException("BLOB.position is not supported");
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    throw new SQLException("BLOB.position is not supported");
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    return putBytes(pos, bytes);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len)
      throws SQLException
  {
    return putBytes(pos, Arrays.copyOfRange(bytes, offset, offset + len));
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    throw new SQLException("BLOB.setBinaryStream is not supported");
  }

  public void truncate(long len) throws SQLException
  {
    trim(len);
  }

  public void free() throws SQLException
  {
    data = new byte[0];
    length = 0;
  }

  private void checkPos(long pos) throws SQLException
  {
    if (pos < 1)
    {
      throw new SQLException("Invalid BLOB position " + pos);
    }
  }
}
