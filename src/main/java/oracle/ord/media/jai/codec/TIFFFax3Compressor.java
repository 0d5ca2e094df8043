package oracle.ord.media.jai.codec;

import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.Fax3Encoder;
import oracle.ord.media.codec.ccitt.HuffmanEncoder;

/**
 * TIFFFax3Compressor
 *
 * Compresses bilevel images with CCITT T.4 two-dimensional coding
 * (Fax3Encoder), each row after an EOL.
 */
public class TIFFFax3Compressor extends TIFFHuffmanCompressor
{
  public TIFFFax3Compressor(OutputStream stream, TIFFEncodeParam param)
  {
    super(stream, param);
  }

  public int compressionType()
  {
    return 3;
  }

  HuffmanEncoder createEncoder(OutputStream os, int width)
  {
    return new Fax3Encoder(os, width);
  }

  /*
   * T4Options (tag 292): 2-dimensional coding, no fill bits.
   */
  void updateDirectory()
  {
    TIFFImageEncoder.PutField(directory, new TIFFField(292,
      TIFFField.TIFF_LONG, 1, new long[] { 1 }));
  }
}
