package oracle.ord.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * TIFFPackbitsCompressor
 *
 * Writes each row of a strip or tile in PackBits runs: a header n of 0..127
 * is followed by n + 1 literal bytes, -1..-127 by one byte repeated 1 - n
 * times.
 */
public class TIFFPackbitsCompressor extends TIFFCompressorImpl
{
  public TIFFPackbitsCompressor(OutputStream stream, TIFFEncodeParam param)
  {
    super(stream, param);
  }

  public int compressionType()
  {
    return 32773;
  }

  long compress(byte[] b) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int rowBytes = bytesPerRow(getTileWidth());
    for (int row = 0; row < b.length; row += rowBytes)
    {
      int end = row + rowBytes;
      for (int i = row; i < end; )
      {
        int run = 1;
        while (i + run < end && run < 128 && b[i + run] == b[i])
          run++;
        if (run > 1)
        {
          out.write(1 - run);
          out.write(b[i]);
          i += run;
          continue;
        }
        // literals up to the next run of three equal bytes
        int lit = 1;
        while (i + lit < end && lit < 128 && !(i + lit + 2 < end
               && b[i + lit] == b[i + lit + 1] && b[i + lit] == b[i + lit + 2]))
          lit++;
        out.write(lit - 1);
        out.write(b, i, lit);
        i += lit;
      }
    }
    out.writeTo(output);
    return out.size();
  }
}
