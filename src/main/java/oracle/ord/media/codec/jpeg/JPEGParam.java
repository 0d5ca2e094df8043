/*
 * Holds everything needed to read or write one JPEG stream: size, color IDs, up to four
 * quantization and Huffman tables, per-component table selectors and sampling factors, marker data
 * and free-form properties. The first constructor fills in defaults from the color ID, then
 * setQuality builds the quantization tables. The copy constructor runs those defaults and then
 * overwrites every field from another JPEGDecodeParam. JPEGImageEncoderImpl reads tables by index
 * until the first null slot, so tables must be filled from slot 0 without gaps.
 */
package oracle.ord.media.codec.jpeg;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.util.HashMap;
import java.util.Properties;

/**
 * JPEGParam holds the parameters of a JPEG stream that is read or written.
 * Color IDs: 0 unknown, 1 gray, 2 RGB, 3 YCbCr, 4 CMYK, 5 PhotoYCC,
 * 6 RGBA, 7 YCbCrA, 10 PhotoYCCA, 11 YCCK. A new JPEGParam has the standard
 * tables of the JPEG specification at quality 0.75: table 0 for the first
 * component, table 1 for the others.
 */
public class JPEGParam implements JPEGDecodeParam
{
  private int width;
  private int height;
  private int numComponents;
  private int encodedColorID;
  private boolean imageInfoValid = true;
  private boolean tableInfoValid = true;
  private int restartInterval;
  /**
   * Four slots per kind, matching the four table IDs a JPEG stream allows; getters and setters
   * throw ArrayIndexOutOfBoundsException for any other index.
   */
  private JPEGQTable[] qTables = new JPEGQTable[4];
  private JPEGHuffmanTable[] dcTables = new JPEGHuffmanTable[4];
  private JPEGHuffmanTable[] acTables = new JPEGHuffmanTable[4];
  /**
   * Each of these arrays is indexed by component and has exactly numComponents entries.
   */
  private int[] qMap, dcMap, acMap, hSampling, vSampling;
  /**
   * Keyed by marker code (224 to 239 for APPn, 254 for COM); an absent marker reads as null.
   */
  private HashMap<Integer, byte[][]> markers = new HashMap<Integer, byte[][]>();
  private Properties properties = new Properties();

  /**
   * Creates the parameters for an image of the given color ID, encoded as
   * YCbCr(A) when the image is RGB(A).
   */
  public JPEGParam(int colorId, int numComponents)
  {
    this.numComponents = numComponents;
    // RGB (2) is stored as YCbCr (3) and RGBA (6) as YCbCrA (7); every other ID is kept unchanged.
    encodedColorID = colorId == 2 ? 3 : colorId == 6 ? 7 : colorId;
    qMap = new int[numComponents];
    dcMap = new int[numComponents];
    acMap = new int[numComponents];
    hSampling = new int[numComponents];
    vSampling = new int[numComponents];
    boolean ycc = encodedColorID == 3 || encodedColorID == 7
      || encodedColorID == 11;
    for (int i = 0; i < numComponents; i++) {
      // Component 0 (luminance) and component 3 (alpha or K) use table 0, and so does every
      // component of a non-YCC image. For example, YCbCr maps its components to tables 0, 1, 1
      // with sampling 2, 1, 1, while CMYK maps all four to table 0 with sampling 1.
      int t = i == 0 || i == 3 || !ycc ? 0 : 1;
      qMap[i] = dcMap[i] = acMap[i] = t;
      // luminance 2x2 against chrominance 1x1, TIFF's default YCbCr subsampling
      hSampling[i] = vSampling[i] = ycc && t == 0 ? 2 : 1;
    }
    dcTables[0] = toTable(javax.imageio.plugins.jpeg.JPEGHuffmanTable.StdDCLuminance);
    acTables[0] = toTable(javax.imageio.plugins.jpeg.JPEGHuffmanTable.StdACLuminance);
    // The chrominance Huffman tables exist only for YCC IDs; setQuality relies on this when
    // deciding whether to build quantization table 1.
    if (ycc) {
      dcTables[1] = toTable(javax.imageio.plugins.jpeg.JPEGHuffmanTable.StdDCChrominance);
      acTables[1] = toTable(javax.imageio.plugins.jpeg.JPEGHuffmanTable.StdACChrominance);
    }
    setQuality(0.75f, true);
  }

  /**
   * Copies the given parameters.
   */
  public JPEGParam(JPEGDecodeParam param)
  {
    // The delegated call sets up arrays sized for the source's component count; the statements
    // after it then replace every default, including the tables setQuality just built.
    this(param.getEncodedColorID(), param.getNumComponents());
    encodedColorID = param.getEncodedColorID();
    width = param.getWidth();
    height = param.getHeight();
    imageInfoValid = param.isImageInfoValid();
    tableInfoValid = param.isTableInfoValid();
    restartInterval = param.getRestartInterval();
    for (int i = 0; i < 4; i++) {
      qTables[i] = param.getQTable(i);
      dcTables[i] = param.getDCHuffmanTable(i);
      acTables[i] = param.getACHuffmanTable(i);
    }
    for (int i = 0; i < numComponents; i++) {
      qMap[i] = param.getQTableComponentMapping(i);
      dcMap[i] = param.getDCHuffmanComponentMapping(i);
      acMap[i] = param.getACHuffmanComponentMapping(i);
      hSampling[i] = param.getHorizontalSubsampling(i);
      vSampling[i] = param.getVerticalSubsampling(i);
    }
    // Scans 224 to 254, which covers every APPn marker and COM.
    for (int m = 224; m < 255; m++)
      if (param.getMarkerData(m) != null)
        markers.put(m, param.getMarkerData(m));
    // Properties are cloned only from another JPEGParam; any other source keeps the fresh empty
    // set.
    if (param instanceof JPEGParam)
      properties = (Properties)((JPEGParam)param).properties.clone();
  }

  private static JPEGHuffmanTable toTable(javax.imageio.plugins.jpeg.JPEGHuffmanTable t)
  {
    // Slot 0 is left empty so that lengths[i] counts the codes of length i, the layout that
    // JPEGImageEncoderImpl.toTable reads back from index 1.
    short[] lengths = new short[17];
    System.arraycopy(t.getLengths(), 0, lengths, 1, 16);
    return new JPEGHuffmanTable(lengths, t.getValues());
  }

  /**
   * Returns the color ID of images of the color model.
   */
  public static int getDefaultColorId(ColorModel cm)
  {
    switch (cm.getColorSpace().getType()) {
    case ColorSpace.TYPE_GRAY: return 1;
    case ColorSpace.TYPE_RGB: return cm.hasAlpha() ? 6 : 2;
    case ColorSpace.TYPE_YCbCr: return cm.hasAlpha() ? 7 : 3;
    case ColorSpace.TYPE_CMYK: return 4;
    default: return 0;
    }
  }

  /**
   * Returns the 14 bytes of a JFIF APP0 marker: version 1.02, no density
   * unit, density 1:1, no thumbnail.
   */
  public static byte[] createDefaultAPP0Marker()
  {
    // The bytes are the identifier, a zero terminator, version 1.02, density unit 0, X and Y
    // density 1 as big-endian shorts, and a 0x0 thumbnail.
    return new byte[] { 'J', 'F', 'I', 'F', 0, 1, 2, 0, 0, 1, 0, 1, 0, 0 };
  }

  /**
   * Sets the quantization tables 0 and 1 to the standard tables scaled as
   * by the IJG for a quality from 0 (worst) to 1 (best).
   */
  public void setQuality(float quality, boolean forceBaseline)
  {
    // The quality is mapped to 1..100. For example, 0.75 gives q = 75 and scale (200 - 150) / 100
    // = 0.5, while 0.25 gives q = 25 and scale 5000 / 25 / 100 = 2.
    int q = Math.max(1, Math.min(100, Math.round(quality * 100)));
    float scale = (q < 50 ? 5000f / q : 200 - 2 * q) / 100;
    javax.imageio.plugins.jpeg.JPEGQTable[] std = {
      javax.imageio.plugins.jpeg.JPEGQTable.K1Luminance,
      javax.imageio.plugins.jpeg.JPEGQTable.K2Chrominance };
    for (int i = 0; i < 2; i++) {
      // Table 1 is built only when a chrominance Huffman table exists, so gray and CMYK parameters
      // get table 0 alone.
      if (i == 1 && dcTables[1] == null)
        break;
      int[] natural = std[i].getScaledInstance(scale, forceBaseline).getTable();
      int[] zigzag = new int[64];
      for (int k = 0; k < 64; k++)
        zigzag[k] = natural[JPEGQTable.ZIGZAG[k]];
      qTables[i] = new JPEGQTable(zigzag);
    }
  }

  private int densityField(int at)
  {
    byte[][] app0 = getMarkerData(JPEGHeader.M_APP0);
    // Density reads 0 when there is no APP0 marker or it is shorter than 12 bytes.
    if (app0 == null || app0[0] == null || app0[0].length < 12)
      return 0;
    // In a JFIF APP0 marker, byte 7 is the unit and bytes 8-9 and 10-11 hold big-endian shorts.
    // With the default marker, X density is 0 << 8 | 1 = 1.
    return at == 7 ? app0[0][7] & 0xff
      : (app0[0][at] & 0xff) << 8 | (app0[0][at + 1] & 0xff);
  }

  /** Returns the JFIF density unit: 0 none, 1 inch, 2 centimeter. */
  public int getDensityUnit() { return densityField(7); }

  public int getXDensity() { return densityField(8); }

  public int getYDensity() { return densityField(10); }

  /**
   * Returns the live object, so changes made by the caller show up in this JPEGParam.
   */
  public Properties getProperties() { return properties; }

  public void setProperties(Properties properties) { this.properties = properties; }

  public byte[][] getMarkerData(int marker) { return markers.get(marker); }

  public void setMarkerData(int marker, byte[][] data) { markers.put(marker, data); }

  public int getWidth() { return width; }

  public void setWidth(int width) { this.width = width; }

  public int getHeight() { return height; }

  public void setHeight(int height) { this.height = height; }

  public int getNumComponents() { return numComponents; }

  public int getEncodedColorID() { return encodedColorID; }

  public boolean isImageInfoValid() { return imageInfoValid; }

  public void setImageInfoValid(boolean valid) { imageInfoValid = valid; }

  public boolean isTableInfoValid() { return tableInfoValid; }

  public void setTableInfoValid(boolean valid) { tableInfoValid = valid; }

  public int getRestartInterval() { return restartInterval; }

  public void setRestartInterval(int interval) { restartInterval = interval; }

  public JPEGQTable getQTable(int tableNum) { return qTables[tableNum]; }

  public void setQTable(int tableNum, JPEGQTable table) { qTables[tableNum] = table; }

  public JPEGHuffmanTable getDCHuffmanTable(int tableNum) { return dcTables[tableNum]; }

  public void setDCHuffmanTable(int tableNum, JPEGHuffmanTable table) { dcTables[tableNum] = table; }

  public JPEGHuffmanTable getACHuffmanTable(int tableNum) { return acTables[tableNum]; }

  public void setACHuffmanTable(int tableNum, JPEGHuffmanTable table) { acTables[tableNum] = table; }

  public int getQTableComponentMapping(int component) { return qMap[component]; }

  public void setQTableComponentMapping(int component, int table) { qMap[component] = table; }

  public int getDCHuffmanComponentMapping(int component) { return dcMap[component]; }

  public void setDCHuffmanComponentMapping(int component, int table) { dcMap[component] = table; }

  public int getACHuffmanComponentMapping(int component) { return acMap[component]; }

  public void setACHuffmanComponentMapping(int component, int table) { acMap[component] = table; }

  public int getHorizontalSubsampling(int component) { return hSampling[component]; }

  public void setHorizontalSubsampling(int component, int factor) { hSampling[component] = factor; }

  public int getVerticalSubsampling(int component) { return vSampling[component]; }

  public void setVerticalSubsampling(int component, int factor) { vSampling[component] = factor; }
}
