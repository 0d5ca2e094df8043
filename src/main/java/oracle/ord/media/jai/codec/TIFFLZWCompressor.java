package oracle.ord.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * TIFFLZWCompressor
 *
 * Writes each strip or tile as a TIFF LZW stream (codes of 9 to 12 bits,
 * most significant bit first, widened one code early as TIFF readers
 * expect). With the horizontal differencing predictor, each 8-bit sample
 * is first replaced by its difference to the same sample of the pixel on
 * its left (TIFF readers take the predictor for 8-bit samples only).
 */
public class TIFFLZWCompressor extends TIFFCompressorImpl
{
  private static final int CLEAR = 256;
  private static final int EOI = 257;
  private static final int HSIZE = 9973;

  // the string table: prefix code << 8 | byte -> code, open addressing
  private int[] keys = new int[HSIZE];
  private int[] codes = new int[HSIZE];
  private boolean predictor;
  private ByteArrayOutputStream out;
  private int bitBuffer;
  private int bitCount;

  public TIFFLZWCompressor(OutputStream stream, TIFFEncodeParam param)
  {
    super(stream, param);
  }

  public int compressionType()
  {
    return 5;
  }

  void setupCompress()
  {
    predictor = param.getHDiffPredictor() && sampleSize[0] == 8;
  }

  void updateDirectory()
  {
    if (predictor)
      TIFFImageEncoder.PutField(directory, new TIFFField(317,
        TIFFField.TIFF_SHORT, 1, new int[] { 2 }));
  }

  long compress(byte[] b) throws IOException
  {
    if (predictor)
    {
      int rowBytes = bytesPerRow(getTileWidth());
      for (int row = 0; row < b.length; row += rowBytes)
        for (int i = row + rowBytes - 1; i >= row + numBands; i--)
          b[i] -= b[i - numBands];
    }

    out = new ByteArrayOutputStream();
    bitBuffer = bitCount = 0;
    int bits = 9;
    int next = EOI + 1;
    Arrays.fill(keys, -1);
    writeCode(CLEAR, bits);
    int prefix = -1;
    for (int i = 0; i < b.length; i++)
    {
      int c = b[i] & 0xff;
      if (prefix < 0)
      {
        prefix = c;
        continue;
      }
      int key = prefix << 8 | c;
      int h = key % HSIZE;
      while (keys[h] != -1 && keys[h] != key)
        h = (h + 1) % HSIZE;
      if (keys[h] == key)
      {
        prefix = codes[h];
        continue;
      }
      writeCode(prefix, bits);
      keys[h] = key;
      codes[h] = next++;
      prefix = c;
      if (next == 4094)
      {
        // the table is full: start again
        writeCode(CLEAR, bits);
        Arrays.fill(keys, -1);
        next = EOI + 1;
        bits = 9;
      }
      else if (next > (1 << bits) - 1)
        bits++;
    }
    if (prefix >= 0)
    {
      writeCode(prefix, bits);
      // the reader adds a string for this code too
      if (++next > (1 << bits) - 1 && bits < 12)
        bits++;
    }
    writeCode(EOI, bits);
    if (bitCount > 0)
      out.write(bitBuffer << (8 - bitCount));
    out.writeTo(output);
    return out.size();
  }

  private void writeCode(int code, int bits)
  {
    bitBuffer = bitBuffer << bits | code;
    bitCount += bits;
    while (bitCount >= 8)
    {
      bitCount -= 8;
      out.write(bitBuffer >> bitCount);
    }
    bitBuffer &= (1 << bitCount) - 1;
  }
}
