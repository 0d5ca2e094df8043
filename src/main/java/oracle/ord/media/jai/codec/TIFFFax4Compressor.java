/*
 * Plugs CCITT T.6 coding into the shared TIFF compressor path: compressionType() reports tag value
 * 4, createEncoder() returns a Fax4Encoder, and, unlike TIFFFax3Compressor, it writes no options
 * field.
 */
package oracle.ord.media.jai.codec;

import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.Fax4Encoder;
import oracle.ord.media.codec.ccitt.HuffmanEncoder;

/**
 * TIFFFax4Compressor
 *
 * Compresses bilevel images with CCITT T.6 coding (Fax4Encoder).
 */
public class TIFFFax4Compressor extends TIFFHuffmanCompressor
{
  public TIFFFax4Compressor(OutputStream stream, TIFFEncodeParam param)
  {
    super(stream, param);
  }

  public int compressionType()
  {
    return 4;
  }

  HuffmanEncoder createEncoder(OutputStream os, int width)
  {
    return new Fax4Encoder(os, width);
  }
}
