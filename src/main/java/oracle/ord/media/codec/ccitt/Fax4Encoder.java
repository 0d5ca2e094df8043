package oracle.ord.media.codec.ccitt;

import java.io.IOException;
import java.io.OutputStream;

public class Fax4Encoder extends Fax3Encoder {
  private static final int CODE_EOFB = 0x1001;  // EOFB (x2)
  private static final int CODE_EOFB_SIZE = 24; // EOFB (x2)

  public Fax4Encoder(OutputStream os, int w) {
    super(os, w);
  }

  public boolean isUncompressedMode() {
    return false;
  }

  /**
    * Performs CCITT T6 encoding.
    * @param data scanlines of pixel data in bytes, one bit per pixel.
    * @return the number of bytes written.
    **/
  public long compress(byte data[]) throws IOException {
    int stride = (tileWidth + 7)/8;
    int i;

    initBitStreamer();
    for (i = 0; i < data.length; i += stride) {
      compressScanline2D(data, i, stride);
    }

    writeCode(CODE_EOFB >> 12, CODE_EOFB_SIZE / 2);
    writeCode(CODE_EOFB & 0xfff, CODE_EOFB_SIZE / 2);
    return(flushBitStreamer());
  }
}
