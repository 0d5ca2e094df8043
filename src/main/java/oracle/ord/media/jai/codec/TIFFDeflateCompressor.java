package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * TIFFDeflateCompressor
 *
 * Writes each strip or tile as a zlib (deflate) stream.
 */
public class TIFFDeflateCompressor extends TIFFCompressorImpl
{
  private Deflater deflater = new Deflater();
  private byte[] buffer = new byte[8192];

  public TIFFDeflateCompressor(OutputStream stream, TIFFEncodeParam param)
  {
    super(stream, param);
  }

  public int compressionType()
  {
    // The compression value this compressor puts in the TIFF directory.
    return 32946;
  }

  long compress(byte[] b) throws IOException
  {
    long written = 0;
    // Resetting lets one deflater serve every strip, each one its own complete zlib stream.
    deflater.reset();
    deflater.setInput(b);
    deflater.finish();
    while (!deflater.finished())
    {
      int n = deflater.deflate(buffer);
      output.write(buffer, 0, n);
      written += n;
    }
    return written;
  }

  /*
   * Called once all strips or tiles are written: frees the deflater's
   * native memory.
   */
  void updateDirectory()
  {
    // After end() the deflater is unusable, so compress must not run again.
    deflater.end();
  }
}
