package oracle.ord.media.codec.ccitt;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Modified Huffman run-length coder. Each row is (tileWidth+7)/8 bytes, so a width of 10 uses 2
 * bytes and the 6 pad bits are never read. Codes are packed MSB first into bitStore and written to
 * output in 1024-byte blocks.
 */
public class HuffmanEncoder {
  static final int WHITE = 0;
  static final int BLACK = 1;

  int tileWidth = 0;
  OutputStream output = null;
  private byte[] bitStore = null;      // bit holding stream

  // offset of next encoded byte in bitStore
  private int bitStoreOff = 0;

  // next available bit starting from MSB following encoded span
  private int bitOffset = 0;
  private long bitStoreBytesWritten = 0; // total bitStore bytes written
  private static final int BITSTORE_LEN = 1026; // size of bitStore

  public HuffmanEncoder(OutputStream os, int w) {
    output = os;
    tileWidth = w;
    bitStore = new byte[BITSTORE_LEN]; // long enough to hold 1026 bytes in case
  }                                    // of 2 leftover after a flush

  /**
    * Performs Huffman run-length encoding, one scanline at a time.
    * @param data scanlines of pixel data in bytes, one bit per pixel.
    * @return the number of bytes written.
    **/
  public long compress(byte data[]) throws IOException {
    int stride = (tileWidth + 7)/8;
    int i;
    long bytesWritten = 0;

    for (i = 0; i < data.length; i += stride) {
      // Resetting per row makes each row start on a byte boundary. flushBitStreamer returns the
      // bytes of that row, which are summed.
      initBitStreamer();
      compressScanline(data, i);
      bytesWritten += flushBitStreamer();
    }
    return(bytesWritten);
  }

  /**
   * A row always begins with a white run, which is 0 long when the first pixel is black. Every
   * later run is at least 1 pixel, since each search stops on a pixel of the other colour, so the
   * loop ends.
   */
  void compressScanline(byte[] scanline, int scanlineOffset) throws IOException {
    // spanStart is the position of the first pixel that is not yet encoded
    int span, spanStart = 0;
    int widthRemaining = this.tileWidth;
    while (widthRemaining > 0) {
      span = findWhiteRun(scanline, scanlineOffset + spanStart/8,
                          spanStart % 8, widthRemaining);
      writeRun(span, HuffmanEncoder.WHITE);
      spanStart += span;
      widthRemaining -= span;

      if (widthRemaining > 0) {
        span = findBlackRun(scanline, scanlineOffset + spanStart/8,
                            spanStart % 8, widthRemaining);
        writeRun(span, HuffmanEncoder.BLACK);
        spanStart += span;
        widthRemaining -= span;
      }
    }
  }

  // finds the number of white (0) pixels starting at bit offset of
  // byte startloc, looking at no more than width pixels
  int findWhiteRun(byte[] run, int startloc, int offset, int width) {
    int totalLen = 0;
    boolean endRun = false;

    while (!endRun && width > 0) {
      // bits from offset to the end of the byte, at most width
      int segLen = 8-offset;
      if (segLen > width)
        segLen = width;

      // longest run of 0 bits starting at offset within the segment
      int pix;
      // Shrinks pix from segLen until the pix bits at offset are all 0. The -1 entries of
      // bitRunMask are never read, since segLen is at most 8-offset.
      for (pix = segLen; pix > 0 &&
             (bitRunMask[offset][pix] & run[startloc]) != 0; pix--) {
      }

      // A run ending inside the byte also takes this branch. The next pass then starts on a 1 bit,
      // finds pix 0 and ends the run.
      if (pix != 0) {
        totalLen += pix;
        width -= pix;
        int next = offset + pix;
        startloc += next / 8;  // starting index of the next segment
        offset = next % 8;     // starting bit of the next segment
      }
      else
        endRun = true; // complete run encountered
    }
    return(totalLen);
  }

  // finds the number of black (1) pixels starting at bit offset of
  // byte startloc, looking at no more than width pixels
  int findBlackRun(byte[] run, int startloc, int offset, int width) {
    int totalLen = 0;
    boolean endRun = false;

    while (!endRun && width > 0) {
      // bits from offset to the end of the byte, at most width
      int segLen = 8-offset;
      if (segLen > width)
        segLen = width;

      // longest run of 1 bits starting at offset within the segment
      int pix;
      // Same search for 1 bits: shrinks pix until the selected bits are all set.
      for (pix = segLen; pix > 0 &&
             (bitRunMask[offset][pix] & run[startloc]) !=
               bitRunMask[offset][pix]; pix--) {
      }

      if (pix != 0) {
        totalLen += pix;
        width -= pix;
        int next = offset + pix;
        startloc += next / 8;
        offset = next % 8;
      }
      else
        endRun = true; // complete run encountered
    }
    return(totalLen);
  }

  /**
    * Writes the variable-length bit sequence representing the pixel
    * run length.
    * @param val the number of pixels in the run.
    * @param color 0 if white run, 1 if black run.
    */
  void writeRun(int val, int color) throws IOException {
    int[] terminatingCodes = HuffmanEncoder.terminatingWhiteCodes;
    int[] sizes = HuffmanEncoder.terminatingWhiteCodeBits;
    int[] makeupCodes = HuffmanEncoder.makeupWhiteCodes;
    int[] makeupSizes = HuffmanEncoder.makeupWhiteCodeBits;
    int i;

    if (color == BLACK) {
      terminatingCodes = terminatingBlackCodes;
      sizes = terminatingBlackCodeBits;
      makeupCodes = makeupBlackCodes;
      makeupSizes = makeupBlackCodeBits;
    }

    // Makeup index 39 stands for 2560 pixels. Longer runs repeat it and carry the remainder.
    while (val > 2560) {
      writeCode(makeupCodes[39], makeupSizes[39]);
      val -= 2560;
    }

    if (val > 63) {
      // Makeup index i codes (i+1)*64 pixels. A run of 200 emits index 2 (192) and then
      // terminating code 8, and a run of exactly 64 emits makeup 0 and then terminating code 0.
      i = val/64 - 1;
      writeCode(makeupCodes[i], makeupSizes[i]);
      val %= 64;
    }

    writeCode(terminatingCodes[val], sizes[val]);
  }

  /**
    * Resets bit streamer members.
    */
  void initBitStreamer() {
    bitStoreOff = 0;
    bitOffset = 0;
    bitStoreBytesWritten = 0;
  }

  /**
    * Appends the len least-significant bits of code to bitStore,
    * most significant bit first.
    * @param code the bit pattern.
    * @param len  the bit size of code.
    */
  void writeCode(int code, int len) throws IOException {
    // Puts the bits already set in the current byte into bits 23..16 and aligns code so its top
    // bit follows them. This needs len+bitOffset of at most 24, and the longest code here is 13
    // bits. Bits after the code come out 0.
    int intToInput = ((bitStore[bitStoreOff] & bitOffsetMask[bitOffset])<<16 |
                  (code << (24-len-bitOffset)));
    int length = len + bitOffset;
    bitOffset = length % 8;
    int mask = 0xFF0000; 
    // Stores up to 3 bytes. For example, with bitOffset 5 the 12-bit EOL gives length 17: it fills
    // two bytes, advancing twice, and leaves 1 bit in the third, so bitOffset becomes 1.
    int s = 16; for ( ; length > 0; s -= 8) {
      bitStore[bitStoreOff] = (byte) ((intToInput & mask) >> s);
      mask >>= 8;
      length -= 8;
      // advance only once the current byte has been filled
      if (length >= 0) bitStoreOff++;
    }

    // Once 1024 bytes are complete, they are written and the up to two bytes beyond them move to
    // the front. A single code can reach index 1025, which is why bitStore holds 1026 bytes.
    if (bitStoreOff >= BITSTORE_LEN-2) {
      output.write(bitStore, 0, BITSTORE_LEN-2);
      bitStoreBytesWritten += BITSTORE_LEN-2;
      bitStoreOff -= BITSTORE_LEN-2;
      // in the event the first and second byte has some overflow bits
      int nextByte0 = bitStoreOff*8+bitOffset;
      if (nextByte0 > 0) {
        bitStore[0] = bitStore[BITSTORE_LEN-2]; 
      }
      if (nextByte0 > 8) {
        bitStore[1] = bitStore[BITSTORE_LEN-1];
      }
    }
  }

  /**
    * Flush bit streamer.
    * @return the number of bytes written.
    */
  long flushBitStreamer() throws IOException {
    // Counts a partly filled last byte, whose unused low bits are 0.
    if (bitOffset != 0)
      ++bitStoreOff;
    if (bitStoreOff != 0) {
      output.write(bitStore, 0, bitStoreOff);

      bitStoreBytesWritten += bitStoreOff;

    }
    bitStoreOff = 0;
    bitOffset = 0;

    // Total since the last initBitStreamer, including earlier 1024-byte blocks.
    return(bitStoreBytesWritten);
  }

//***** Various constant definitions *****//

  //***** Huffman codes *****//

  // black codes for runs of 0-63 pixels
  static final int[] terminatingBlackCodes = {
    0x037, 0x002, 0x003, 0x002, 0x003, 0x003, 0x002, 0x003,
    0x005, 0x004, 0x004, 0x005, 0x007, 0x004, 0x007, 0x018,
    0x017, 0x018, 0x008, 0x067, 0x068, 0x06C, 0x037, 0x028,
    0x017, 0x018, 0x0CA, 0x0CB, 0x0CC, 0x0CD, 0x068, 0x069,
    0x06A, 0x06B, 0x0D2, 0x0D3, 0x0D4, 0x0D5, 0x0D6, 0x0D7,
    0x06C, 0x06D, 0x0DA, 0x0DB, 0x054, 0x055, 0x056, 0x057,
    0x064, 0x065, 0x052, 0x053, 0x024, 0x037, 0x038, 0x027,
    0x028, 0x058, 0x059, 0x02B, 0x02C, 0x05A, 0x066, 0x067
  };
  static final int[] terminatingBlackCodeBits = {
     10,    3,    2,    2,    3,    4,    4,    5,
      6,    6,    7,    7,    7,    8,    8,    9,
     10,   10,   10,   11,   11,   11,   11,   11,
     11,   11,   12,   12,   12,   12,   12,   12,
     12,   12,   12,   12,   12,   12,   12,   12,
     12,   12,   12,   12,   12,   12,   12,   12,
     12,   12,   12,   12,   12,   12,   12,   12,
     12,   12,   12,   12,   12,   12,   12,   12
  };

  // white codes for runs of 0-63 pixels
  static final int[] terminatingWhiteCodes = {
    0x035, 0x007, 0x007, 0x008, 0x00B, 0x00C, 0x00E, 0x00F,
    0x013, 0x014, 0x007, 0x008, 0x008, 0x003, 0x034, 0x035,
    0x02A, 0x02B, 0x027, 0x00C, 0x008, 0x017, 0x003, 0x004,
    0x028, 0x02B, 0x013, 0x024, 0x018, 0x002, 0x003, 0x01A,
    0x01B, 0x012, 0x013, 0x014, 0x015, 0x016, 0x017, 0x028,
    0x029, 0x02A, 0x02B, 0x02C, 0x02D, 0x004, 0x005, 0x00A,
    0x00B, 0x052, 0x053, 0x054, 0x055, 0x024, 0x025, 0x058,
    0x059, 0x05A, 0x05B, 0x04A, 0x04B, 0x032, 0x033, 0x034
  };
  static final int[] terminatingWhiteCodeBits = {
      8,    6,    4,    4,    4,    4,    4,    4,
      5,    5,    5,    5,    6,    6,    6,    6,
      6,    6,    7,    7,    7,    7,    7,    7,
      7,    7,    7,    7,    7,    8,    8,    8,
      8,    8,    8,    8,    8,    8,    8,    8,
      8,    8,    8,    8,    8,    8,    8,    8,
      8,    8,    8,    8,    8,    8,    8,    8,
      8,    8,    8,    8,    8,    8,    8,    8,
  };

  // black codes for runs of 64-2560 pixels
  static final int[] makeupBlackCodes = {
    0x00F, 0x0C8, 0x0C9, 0x05B, 0x033, 0x034, 0x035, 0x06C,
    0x06D, 0x04A, 0x04B, 0x04C, 0x04D, 0x072, 0x073, 0x074,
    0x075, 0x076, 0x077, 0x052, 0x053, 0x054, 0x055, 0x05A,
    0x05B, 0x064, 0x065, 0x008, 0x00C, 0x00D, 0x012, 0x013,
    0x014, 0x015, 0x016, 0x017, 0x01C, 0x01D, 0x01E, 0x01F
  };
  static final int[] makeupBlackCodeBits = {
     10,   12,   12,   12,   12,   12,   12,   13,
     13,   13,   13,   13,   13,   13,   13,   13,
     13,   13,   13,   13,   13,   13,   13,   13,
     13,   13,   13,   11,   11,   11,   12,   12,
     12,   12,   12,   12,   12,   12,   12,   12
  };

  // white codes for runs of 64-2560 pixels
  static final int[] makeupWhiteCodes = {
    0x01B, 0x012, 0x017, 0x037, 0x036, 0x037, 0x064, 0x065,
    0x068, 0x067, 0x0CC, 0x0CD, 0x0D2, 0x0D3, 0x0D4, 0x0D5,
    0x0D6, 0x0D7, 0x0D8, 0x0D9, 0x0DA, 0x0DB, 0x098, 0x099,
    0x09A, 0x018, 0x09B, 0x008, 0x00C, 0x00D, 0x012, 0x013,
    0x014, 0x015, 0x016, 0x017, 0x01C, 0x01D, 0x01E, 0x01F
  };
  static final int[] makeupWhiteCodeBits = {
      5,    5,    6,    7,    8,    8,    8,    8,
      8,    8,    9,    9,    9,    9,    9,    9,
      9,    9,    9,    9,    9,    9,    9,    9,
      9,    6,    9,   11,   11,   11,   12,   12,
     12,   12,   12,   12,   12,   12,   12,   12
  };

  //***** Mask tables for bit ops *****//

  // keeps the leading bitOffset bits (from the MSB) of a byte
  private static final int[] bitOffsetMask = { 
    0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE
  };

  // bitRunMask[offset][n] selects the n bits of a byte starting at
  // bit offset, counted from the MSB
  private static final int [][] bitRunMask = {
   {0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF},
   {0x00, 0x40, 0x60, 0x70, 0x78, 0x7C, 0x7E, 0x7F,   -1},
   {0x00, 0x20, 0x30, 0x38, 0x3C, 0x3E, 0x3F,   -1,   -1},
   {0x00, 0x10, 0x18, 0x1C, 0x1E, 0x1F,   -1,   -1,   -1},
   {0x00, 0x08, 0x0C, 0x0E, 0x0F,   -1,   -1,   -1,   -1},
   {0x00, 0x04, 0x06, 0x07,   -1,   -1,   -1,   -1,   -1},
   {0x00, 0x02, 0x03,   -1,   -1,   -1,   -1,   -1,   -1},
   {0x00, 0x01,   -1,   -1,   -1,   -1,   -1,   -1,   -1}
  };
}
