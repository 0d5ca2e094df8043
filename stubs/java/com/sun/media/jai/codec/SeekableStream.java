/*
 * Stand-in for Java Advanced Imaging (com.sun.media.jai.codec.SeekableStream),
 * which no registry serves: an InputStream that can seek, with the members
 * that the image library calls. Multi-byte values are big-endian unless the
 * name ends in LE.
 */
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream
{
  /** The position marked by mark(), or -1. */
  protected long markPos = -1L;

  public abstract int read() throws IOException;

  public abstract int read(byte[] b, int off, int len) throws IOException;

  /** The current offset in the stream, from its start. */
  public abstract long getFilePointer() throws IOException;

  /** Moves to the given offset from the start of the stream. */
  public abstract void seek(long pos) throws IOException;

  public boolean canSeekBackwards()
  {
    return false;
  }

  public synchronized void mark(int readLimit)
  {
    try
    {
      markPos = getFilePointer();
    }
    catch (IOException e)
    {
      markPos = -1L;
    }
  }

  public synchronized void reset() throws IOException
  {
    if (markPos != -1)
    {
      seek(markPos);
    }
  }

  public boolean markSupported()
  {
    return canSeekBackwards();
  }

  public final void readFully(byte[] b) throws IOException
  {
    readFully(b, 0, b.length);
  }

  public final void readFully(byte[] b, int off, int len) throws IOException
  {
    int n = 0;
    while (n < len)
    {
      int count = read(b, off + n, len - n);
      if (count < 0)
      {
        throw new EOFException();
      }
      n += count;
    }
  }

  public final int readUnsignedByte() throws IOException
  {
    int b = read();
    if (b < 0)
    {
      throw new EOFException();
    }
    return b;
  }

  public final int readUnsignedShortLE() throws IOException
  {
    int b0 = readUnsignedByte();
    return (readUnsignedByte() << 8) | b0;
  }

  public final int readInt() throws IOException
  {
    int b0 = readUnsignedByte();
    int b1 = readUnsignedByte();
    int b2 = readUnsignedByte();
    return (b0 << 24) | (b1 << 16) | (b2 << 8) | readUnsignedByte();
  }

  public final long readUnsignedInt() throws IOException
  {
    return readInt() & 0xffffffffL;
  }

  public final long readLong() throws IOException
  {
    return ((long) readInt() << 32) | readUnsignedInt();
  }
}
