/*
 * Stand-in for Oracle's JDBC driver class oracle.sql.BFILE (the driver is the
 * maker's package and is not used). A BFILE is a read-only file of this
 * machine; positions are 1-based as in the database.
 */
package oracle.sql;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class BFILE
{
  private final File file;
  private RandomAccessFile in;

  /** A BFILE locator for the file at the given path. */
  public BFILE(String path)
  {
    file = new File(path);
  }

  public boolean fileExists() throws SQLException
  {
    return file.isFile();
  }

  public long length() throws SQLException
  {
    if (!file.isFile())
    {
      throw new SQLException("BFILE does not exist: " + file);
    }
    return file.length();
  }

  public boolean isFileOpen() throws SQLException
  {
    return in != null;
  }

  public void openFile() throws SQLException
  {
    try
    {
      in = new RandomAccessFile(file, "r");
    }
    catch (IOException e)
    {
      throw new SQLException("Cannot open BFILE " + file + ": " + e.getMessage());
    }
  }

  /**
   * Reads up to len bytes from the 1-based position pos into buf.
   * @return the number of bytes read, 0 past the end.
   */
  public int getBytes(long pos, int len, byte[] buf) throws SQLException
  {
    if (in == null)
    {
      throw new SQLException("BFILE is not open: " + file);
    }
    try
    {
      in.seek(pos - 1);
      int n = 0;
      while (n < len)
      {
        int r = in.read(buf, n, len - n);
        if (r < 0) break;
        n += r;
      }
      return n;
    }
    catch (IOException e)
    {
      throw new SQLException("Cannot read BFILE " + file + ": " + e.getMessage());
    }
  }

  public void closeFile() throws SQLException
  {
    try
    {
      if (in != null) in.close();
      in = null;
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage());
    }
  }
}
