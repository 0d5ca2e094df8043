/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.LookupTableJAI), which
 * no registry serves: one table per band (or one for all bands) of byte or
 * short entries, indexed from offset 0.
 */
package javax.media.jai;

import java.awt.image.DataBuffer;

public class LookupTableJAI implements java.io.Serializable
{
  byte[][] byteData;
  short[][] shortData;
  private int dataType;

  public LookupTableJAI(byte[] data)
  {
    this(new byte[][] {data});
  }

  public LookupTableJAI(byte[][] data)
  {
    byteData = data;
    dataType = DataBuffer.TYPE_BYTE;
  }

  public LookupTableJAI(short[][] data, boolean isUShort)
  {
    shortData = data;
    dataType = isUShort ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_SHORT;
  }

  public int getDataType()
  {
    return dataType;
  }

  public int getNumBands()
  {
    return byteData != null ? byteData.length : shortData.length;
  }

  public int getNumEntries()
  {
    return byteData != null ? byteData[0].length : shortData[0].length;
  }

  public byte[] getByteData(int band)
  {
    return byteData == null ? null : byteData[band];
  }

  public short[] getShortData(int band)
  {
    return shortData == null ? null : shortData[band];
  }

  /** The entry of a band's table for a sample, the index clamped to the table. */
  int lookup(int band, int v)
  {
    int b = Math.min(band, getNumBands() - 1);
    int i = Math.max(0, Math.min(v, getNumEntries() - 1));
    if (byteData != null)
    {
      return byteData[b][i] & 0xff;
    }
    return dataType == DataBuffer.TYPE_USHORT ? shortData[b][i] & 0xffff : shortData[b][i];
  }
}
