package oracle.ord.media.jai.codec;

/**
 * TIFFField
 *
 * A field of a TIFF image file directory: tag, type, number of values and
 * the values (byte[] for BYTE and UNDEFINED, int[] for SHORT, long[] for
 * LONG, long[][] of numerator and denominator for RATIONAL).
 */
public class TIFFField
{
  public static final int TIFF_BYTE = 1;
  public static final int TIFF_ASCII = 2;
  public static final int TIFF_SHORT = 3;
  public static final int TIFF_LONG = 4;
  public static final int TIFF_RATIONAL = 5;
  public static final int TIFF_SBYTE = 6;
  public static final int TIFF_UNDEFINED = 7;
  public static final int TIFF_SSHORT = 8;
  public static final int TIFF_SLONG = 9;
  public static final int TIFF_SRATIONAL = 10;
  public static final int TIFF_FLOAT = 11;
  public static final int TIFF_DOUBLE = 12;

  private int tag;
  private int type;
  private int count;
  private Object data;

  public TIFFField(int tag, int type, int count, Object data)
  {
    this.tag = tag;
    this.type = type;
    this.count = count;
    this.data = data;
  }

  public int getTag()
  {
    return tag;
  }

  public int getType()
  {
    return type;
  }

  public int getCount()
  {
    return count;
  }

  public byte[] getAsBytes()
  {
    return (byte[])data;
  }

  public int[] getAsInts()
  {
    return (int[])data;
  }

  public long[] getAsLongs()
  {
    return (long[])data;
  }

  public long[][] getAsRationals()
  {
    return (long[][])data;
  }
}
