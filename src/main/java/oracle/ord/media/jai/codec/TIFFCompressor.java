package oracle.ord.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Vector;

/**
 * TIFFCompressor
 *
 * Writes the image data of a TIFF file in one compression.
 */
public interface TIFFCompressor
{
  /**
   * Writes the strips or tiles of the image to the compressor's stream and
   * puts the fields that describe them into the directory.
   *
   * @param fields the directory (TIFFFields sorted by tag), holding the
   *        BitsPerSample field (258) of the data to write.
   * @param offset the file offset at which the data begins.
   * @return the number of bytes written.
   */
  public long encode(RenderedImage image, Vector fields, long offset)
    throws IOException;

  /**
   * Returns the TIFF compression tag value.
   */
  public int compressionType();
}
