package oracle.ord.media.codec.ccitt;

import java.util.HashMap;

/**
 * FaxDecoder decodes CCITT T.4 two-dimensional (Group 3) and T.6 (Group 4)
 * data into rows of one bit per pixel, the inverse of Fax3Encoder and
 * Fax4Encoder: white runs give 0 bits, black runs 1 bits. Each row of the
 * destination holds (width + 7) / 8 bytes; pixel x of a row is written to
 * bit startX + x of the row, most significant bit first.
 */
public class FaxDecoder {
  // run codes of each color: key (code length << 16 | code), value run length
  private static final HashMap<Integer, Integer>[] runCodes = new HashMap[2];

  static {
    for (int c = 0; c < 2; c++) {
      int[] tc = c == 0 ? HuffmanEncoder.terminatingWhiteCodes : HuffmanEncoder.terminatingBlackCodes;
      int[] tb = c == 0 ? HuffmanEncoder.terminatingWhiteCodeBits : HuffmanEncoder.terminatingBlackCodeBits;
      int[] mc = c == 0 ? HuffmanEncoder.makeupWhiteCodes : HuffmanEncoder.makeupBlackCodes;
      int[] mb = c == 0 ? HuffmanEncoder.makeupWhiteCodeBits : HuffmanEncoder.makeupBlackCodeBits;
      runCodes[c] = new HashMap<Integer, Integer>();
      for (int i = 0; i < tc.length; i++)
        runCodes[c].put(tb[i] << 16 | tc[i], i);
      for (int i = 0; i < mc.length; i++)
        runCodes[c].put(mb[i] << 16 | mc[i], (i + 1) * 64);
    }
  }

  private static final int MODE_PASS = 10;
  private static final int MODE_HORIZONTAL = 11;

  private int fillOrder;
  private int width;
  private byte[] data;
  private int bitPos;

  /**
   * @param fillOrder 1 if the bits of each byte are read from the most
   *        significant bit, 2 if from the least significant bit.
   * @param width the number of pixels in a row.
   */
  public FaxDecoder(int fillOrder, int width) {
    this.fillOrder = fillOrder;
    this.width = width;
  }

  /**
   * Decodes T.4 data in which each row follows an EOL and a tag bit
   * (1 for a one-dimensional row, 0 for a two-dimensional row).
   */
  public void decode2D(byte[] dst, byte[] src, int startX, int rows) {
    decode(dst, src, startX, rows, true);
  }

  /**
   * Decodes T.6 data: two-dimensional rows without EOLs, the first row
   * referring to an all white row.
   */
  public void decodeT6(byte[] dst, byte[] src, int startX, int rows) {
    decode(dst, src, startX, rows, false);
  }

  private void decode(byte[] dst, byte[] src, int startX, int rows,
                      boolean t4) {
    data = src;
    bitPos = 0;
    byte[] ref = new byte[width];
    byte[] cur = new byte[width];
    int stride = (width + 7) / 8;
    for (int row = 0; row < rows; row++) {
      boolean oneD = false;
      if (t4) {
        skipEOL();
        oneD = readBit() == 1;
      }
      if (oneD)
        decode1DRow(cur);
      else
        decode2DRow(cur, ref);
      for (int x = 0; x < width; x++) {
        int bit = startX + x;
        int i = row * stride + bit / 8;
        int mask = 0x80 >> (bit % 8);
        dst[i] = (byte) (cur[x] == 1 ? dst[i] | mask : dst[i] & ~mask);
      }
      byte[] t = ref; ref = cur; cur = t;
    }
  }

  private void decode1DRow(byte[] cur) {
    int color = 0;
    for (int a = 0; a < width; color = 1 - color) {
      int run = readRun(color);
      fill(cur, a, a + run, color);
      a += run;
    }
  }

  private void decode2DRow(byte[] cur, byte[] ref) {
    int a0 = -1;
    int color = 0;
    while (a0 < width) {
      int mode = readMode();
      int start = Math.max(a0, 0);
      int b1 = nextChange(ref, a0, color);
      if (mode == MODE_PASS) {
        a0 = nextChange(ref, b1, -1);
        fill(cur, start, a0, color);
      } else if (mode == MODE_HORIZONTAL) {
        int r1 = readRun(color);
        int r2 = readRun(1 - color);
        fill(cur, start, start + r1, color);
        fill(cur, start + r1, start + r1 + r2, 1 - color);
        a0 = start + r1 + r2;
      } else {
        a0 = b1 + mode;
        fill(cur, start, a0, color);
        color = 1 - color;
      }
    }
  }

  /**
   * Returns the first changing element of line after position pos whose
   * color is not notColor (any color if notColor is -1), or width.
   */
  private int nextChange(byte[] line, int pos, int notColor) {
    for (int p = pos + 1; p < width; p++) {
      int prev = p == 0 ? 0 : line[p - 1];
      if (line[p] != prev && line[p] != notColor)
        return p;
    }
    return width;
  }

  private void fill(byte[] line, int from, int to, int color) {
    for (int i = from; i < to && i < width; i++)
      line[i] = (byte) color;
  }

  private int readBit() {
    int i = bitPos >> 3;
    int bit = bitPos & 7;
    bitPos++;
    if (i >= data.length)
      return 0;
    return (fillOrder == 2 ? data[i] >> bit : data[i] >> (7 - bit)) & 1;
  }

  /**
   * Skips an EOL (11 or more 0 bits, the fill bits included, then a 1) if
   * one follows.
   */
  private void skipEOL() {
    int pos = bitPos;
    int zeros = 0;
    while (zeros < data.length * 8 && readBit() == 0)
      zeros++;
    if (zeros < 11)
      bitPos = pos;
  }

  /**
   * Reads a two-dimensional mode code: returns the vertical offset a1 - b1
   * (-3..3), MODE_PASS or MODE_HORIZONTAL.
   */
  private int readMode() {
    int zeros = 0;
    while (readBit() == 0)
      if (++zeros > 5)
        throw new RuntimeException("Invalid CCITT mode code");
    switch (zeros) {
    case 0: return 0;
    case 1: return readBit() == 1 ? 1 : -1;
    case 2: return MODE_HORIZONTAL;
    case 3: return MODE_PASS;
    default: return (readBit() == 1 ? 1 : -1) * (zeros - 2);
    }
  }

  /**
   * Reads the makeup codes and the terminating code of a run of color.
   */
  private int readRun(int color) {
    int total = 0;
    int run;
    do {
      int code = 0;
      Integer value = null;
      for (int len = 1; value == null; len++) {
        if (len > 13)
          throw new RuntimeException("Invalid CCITT run code");
        code = code << 1 | readBit();
        value = runCodes[color].get(len << 16 | code);
      }
      run = value.intValue();
      total += run;
    } while (run >= 64);
    return total;
  }
}
