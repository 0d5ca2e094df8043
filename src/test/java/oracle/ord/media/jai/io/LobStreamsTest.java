/*
 * Exercises the buffered LOB streams on in-memory data. BlobInputStream reads across small chunks
 * with seek, mark, reset and skip. ExtBlobOutputStream writes with seeks before and inside its
 * buffer, then switches to a new BLOB. BfileInputStream reads a temporary local file.
 */
package oracle.ord.media.jai.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.sql.BFILE;
import oracle.sql.BLOB;
import org.junit.Test;

public class LobStreamsTest
{
  private static byte[] data(int n)
  {
    byte[] b = new byte[n];
    // Adding i/256 shifts the pattern every 256 bytes, so byte 256 is 1 rather than 0 and an
    // offset wrong by 256 shows up.
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + i / 256);
    return b;
  }

  @Test
  public void blobInputStreamReadsSeeksAndResetsAcrossChunks() throws Exception
  {
    byte[] d = data(100);
    // A chunk size of 16 makes even small reads cross buffer refills.
    BlobInputStream in = new BlobInputStream(new BLOB(d), 16);
    byte[] buf = new byte[40];
    in.readFully(buf);                       // spans three chunks
    assertArrayEquals(java.util.Arrays.copyOf(d, 40), buf);
    assertEquals(40, in.getFilePointer());

    in.mark(0);
    assertEquals(d[40] & 0xff, in.read());
    in.seek(90);                             // outside the buffer
    assertEquals(d[90] & 0xff, in.read());
    in.reset();                              // back to the mark
    assertEquals(40, in.getFilePointer());
    assertEquals(d[40] & 0xff, in.read());

    in.seek(5);                              // backwards
    assertEquals(d[5] & 0xff, in.read());
    // Reading byte 5 leaves the position at 6, so skipping 10 lands on byte 16.
    assertEquals(10, in.skip(10));
    assertEquals(d[16] & 0xff, in.read());
    in.seek(98);
    assertEquals(2, in.read(buf, 0, 40));    // short read at the end
    assertEquals(-1, in.read());
    assertEquals(0, in.remaining());
  }

  @Test
  public void blobOutputStreamWritesSeeksBackAndHandsOnTheBlob() throws Exception
  {
    BLOB blob = new BLOB(data(500));         // old contents are trimmed
    ExtBlobOutputStream out = new ExtBlobOutputStream(blob, 16);
    byte[] d = data(50);
    out.write(d, 0, 30);                     // flushes a full chunk
    out.seek(20);                            // back inside the buffer
    out.write(0x55);
    out.seek(2);                             // back before the buffer
    out.write(0x66);
    out.seek(30);
    out.write(d, 30, 20);
    assertEquals(50, out.length());

    BLOB result = out.getBLOB();
    // The BLOB handed back holds all 50 bytes, with both seek-back overwrites in place.
    assertEquals(50, result.length());
    byte[] expect = d.clone();
    expect[20] = 0x55;
    expect[2] = 0x66;
    assertArrayEquals(expect, result.getBytes(1, 50));

    out.write(d, 0, 10);
    out.seek(53);                            // back inside the buffer
    BLOB next = new BLOB(new byte[0]);
    out.setBLOB(next);                       // the old BLOB gets the 10 bytes
    // Position 51 is offset 50, right after the first 50 bytes, since BLOB positions start at 1.
    assertArrayEquals(java.util.Arrays.copyOf(d, 10), blob.getBytes(51, 10));
    out.write(d, 20, 5);
    out.close();
    // The new BLOB holds only the 5 bytes written after the switch, starting at its first byte, so
    // the earlier seek to 53 does not carry over.
    assertArrayEquals(java.util.Arrays.copyOfRange(d, 20, 25), next.getBytes(1, (int) next.length()));
  }

  @Test
  public void bfileInputStreamReadsAFileOfThisMachine() throws Exception
  {
    File f = File.createTempFile("bfile", ".bin");
    f.deleteOnExit();
    byte[] d = data(70000);                  // more than one 32512-byte chunk
    Files.write(f.toPath(), d);
    BfileInputStream in = new BfileInputStream(new BFILE(f.getPath()));
    byte[] buf = new byte[d.length];
    in.readFully(buf);
    assertArrayEquals(d, buf);
    in.seek(33000);
    assertEquals(d[33000] & 0xff, in.read());
    in.close();

    try
    {
      new BfileInputStream(new BFILE(f.getPath() + ".missing"));
      fail("a missing file opens");
    }
    catch (IOException e)
    {
      // A missing file fails in the constructor with an IOException saying it does not exist.
      assertTrue(e.getMessage().contains("does not exist"));
    }
  }
}
