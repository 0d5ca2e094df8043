/*
 * Encodes bilevel scanlines with CCITT T.4 two-dimensional coding. Lines alternate between the
 * base class's 1D run-length coding and 2D coding against the previous line. compress writes an
 * EOL and a tag bit before each line and ends with six EOL-plus-1 sequences. compressScanline2D
 * follows changing pixels on the current and reference lines via detectChange and emits pass,
 * vertical or horizontal codes. Bits go through the inherited writeCode buffer, so initBitStreamer
 * runs first and flushBitStreamer last.
 */
package oracle.ord.media.codec.ccitt;

import java.io.IOException;
import java.io.OutputStream;

public class Fax3Encoder extends HuffmanEncoder {
  /**
   * Each value is written as its low bits at the matching size below; for example CODE_VR2, value
   * 3 at 6 bits, emits 000011.
   */
  private static final int CODE_PASS     =  1;      // pass mode
  private static final int CODE_V0       =  1;      // vertical mode
  private static final int CODE_VR1      =  3;      // vertical mode
  private static final int CODE_VL1      =  2;      // vertical mode
  private static final int CODE_VR2      =  3;      // vertical mode
  private static final int CODE_VL2      =  2;      // vertical mode
  private static final int CODE_VR3      =  3;      // vertical mode
  private static final int CODE_VL3      =  2;      // vertical mode
  private static final int CODE_EOL      =  1;      // end of line (x12)
  private static final int CODE_HORI_MODE=  1;      // horizontal
  private static final int CODE_PASS_SIZE    =  4;  // pass mode
  private static final int CODE_V0_SIZE      =  1;  // vertical mode
  private static final int CODE_VR1_SIZE     =  3;  // vertical mode
  private static final int CODE_VL1_SIZE     =  3;  // vertical mode
  private static final int CODE_VR2_SIZE     =  6;  // vertical mode
  private static final int CODE_VL2_SIZE     =  6;  // vertical mode
  private static final int CODE_VR3_SIZE     =  7;  // vertical mode
  private static final int CODE_VL3_SIZE     =  7;  // vertical mode
  private static final int CODE_EOL_SIZE     = 12;  // end of line (x12)
  private static final int CODE_HORI_MODE_SIZE=  3; // horizontal mode
  /**
   * bitPosMask[k] isolates bit k counted from the MSB, so pixel 0 of a byte is its high bit.
   */
  private static int bitPosMask[] = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02,
                                     0x01};
  private boolean is1D = true;

  public Fax3Encoder(OutputStream stream, int width) {
    super(stream, width);
  }

  public boolean is2D() {
    return true;
  }

  public boolean isEOLBoundary() {
    return false;
  }

  public boolean isUncompressedMode() {
    return false;
  }

  /**
    * Performs CCITT T4 encoding.
    * @param data scanlines of pixel data in bytes, one bit per pixel.
    * @return the number of bytes written.
    **/
  public long compress(byte data[]) throws IOException {
    // Bytes per scanline, rounded up: width 10 gives 2. Padding bits are never read because
    // detectChange stops at tileWidth.
    int stride = (tileWidth + 7)/8;

    initBitStreamer();
    is1D = true;
    for (int i = 0; i < data.length; i += stride) {
      writeCode(CODE_EOL, CODE_EOL_SIZE);
      // one tag bit follows each EOL: 1 for a 1D line, 0 for a 2D line
      if (is1D) {
        writeCode(1, 1);
        compressScanline(data, i);
      }
      else {
        writeCode(0, 1);
        // Lines alternate starting with 1D, so each 2D line has index at least 1 and a previous
        // line exists.
        if ((i - stride) >= 0)
          compressScanline2D(data, i, stride);
        else
          throw new RuntimeException("Invalid data");
      }
      is1D = !is1D;
    }
    // RTC: six EOLs, each with the tag bit 1
    for (int i = 0; i < 6; i++) {
      writeCode(CODE_EOL, CODE_EOL_SIZE);
      writeCode(1, 1);
    }
    return(flushBitStreamer());
  }

  void compressScanline2D(byte[] scanline, int scanlineOffset, int stride)
       throws IOException {
    int a0,a1,a2,b1,b2;
    // A negative offset arises only for Fax4Encoder's first line; b1 and b2 then become tileWidth,
    // as if the reference line were all white.
    int refScanlineOffset = scanlineOffset - stride;
    int codeword = WHITE;
    // -1 stands for an imaginary pixel of the current color before pixel 0.
    a0 = -1;
    int tileWidth = this.tileWidth;
    while (a0 < tileWidth) {
      a1 = detectChange(scanline, scanlineOffset, a0, codeword);
      b1 = (refScanlineOffset < 0) ? tileWidth :
             detectChange(scanline, refScanlineOffset, a0, codeword);
      b2 = (refScanlineOffset < 0) ? tileWidth :
             detectChange(scanline, refScanlineOffset, b1, 1-codeword);
      // Pass mode: the reference line's pair of changes ends before a1, so a0 moves to b2 and the
      // color stays.
      if (b2 < a1) {
        a0 = b2;
        writeCode(CODE_PASS, CODE_PASS_SIZE);
      }
      else {
        // For example, b1=10 and a1=12 give i=2 with b1<a1, emitting the 6-bit VR2 code.
        int i = Math.abs(a1-b1);
        if (i <= 3) {  // vertical mode
          switch(i) {
            case 0: writeCode(CODE_V0, CODE_V0_SIZE); break;
            case 1: if (b1 < a1)
                      writeCode(CODE_VR1, CODE_VR1_SIZE);
                    else
                      writeCode(CODE_VL1, CODE_VL1_SIZE);
                    break;
            case 2: if (b1 < a1)
                      writeCode(CODE_VR2, CODE_VR2_SIZE);
                    else
                      writeCode(CODE_VL2, CODE_VL2_SIZE);
                    break;
            case 3: if (b1 < a1)
                      writeCode(CODE_VR3, CODE_VR3_SIZE);
                    else
                      writeCode(CODE_VL3, CODE_VL3_SIZE);
                    break;
          }
          a0 = a1;
          // Vertical mode consumes one change, so the run color flips.
          codeword = (codeword == WHITE) ? BLACK : WHITE;
        }
        else {  // horizontal mode
          a2 = detectChange(scanline, scanlineOffset, a1, 1-codeword);

          writeCode(CODE_HORI_MODE, CODE_HORI_MODE_SIZE);
          // A run starting at -1 really starts at pixel 0: with a1=5 the run is 5 pixels, not 6.
          if (a0 == -1)
            a0++;
          writeRun(a1-a0, codeword);
          writeRun(a2-a1, 1-codeword);

          // Two runs were consumed, so the color is unchanged.
          a0 = a2;
        }
      }
    }
  }

  /**
   * Returns the first position after startPos where a run of color turns into the other color, or
   * tileWidth if there is none. For example, with color 0 and bits 1 1 0 0 1 from startPos 0, it
   * returns 4.
   */
  int detectChange(byte data[], int offset, int startPos, int color) {
    int changePos, i;
    int tileWidth = this.tileWidth;

    if (startPos >= tileWidth)
      return(tileWidth);
    int bit = startPos % 8;
    int byteOff = offset + startPos/8;
    // At -1 the imaginary pixel takes the given color.
    if (startPos >= 0)
      changePos = (data[byteOff] & bitPosMask[bit]) >> (7 - bit);
    else
      changePos = color;
    startPos++;
    bit = startPos % 8;
    byteOff = offset + startPos/8;
    while (startPos < tileWidth) {
      while ((bit < 8) && (startPos < tileWidth)) {
        i = (data[byteOff] & bitPosMask[bit]) >> (7 - bit);
        if (i != changePos) {
          if (i != color)
            return(startPos);
          else
            changePos = i;
        }
        bit++;
        startPos++;
      }
      // Bits 0 to 7 of the current byte are done, so scanning continues at the next byte's high
      // bit.
      bit = 0;
      byteOff++;
    }
    return(tileWidth);
  }
}
