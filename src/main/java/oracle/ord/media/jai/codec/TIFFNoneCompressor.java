package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * TIFFNoneCompressor
 *
 * Writes the packed strips or tiles as they are.
 */
public class TIFFNoneCompressor extends TIFFCompressorImpl
{
  public TIFFNoneCompressor(OutputStream stream, TIFFEncodeParam param)
  {
    super(stream, param);
  }

  public int compressionType()
  {
    return 1;
  }

  long compress(byte[] b) throws IOException
  {
    output.write(b);
    return b.length;
  }
}
