package oracle.ord.media.codec.jpeg;

/**
 * The parameters of a JPEG stream: image size, components, tables and their
 * mapping to the components, marker data.
 */
public interface JPEGDecodeParam
{
  public int getWidth();

  public int getHeight();

  public int getNumComponents();

  public int getEncodedColorID();

  public boolean isImageInfoValid();

  public boolean isTableInfoValid();

  public int getRestartInterval();

  public JPEGQTable getQTable(int tableNum);

  public JPEGHuffmanTable getDCHuffmanTable(int tableNum);

  public JPEGHuffmanTable getACHuffmanTable(int tableNum);

  public int getQTableComponentMapping(int component);

  public int getDCHuffmanComponentMapping(int component);

  public int getACHuffmanComponentMapping(int component);

  /**
   * Returns the horizontal sampling factor of the component (as in SOF).
   */
  public int getHorizontalSubsampling(int component);

  /**
   * Returns the vertical sampling factor of the component (as in SOF).
   */
  public int getVerticalSubsampling(int component);

  /**
   * Returns the data of the APPn (224 + n) or COM (254) markers, or null.
   */
  public byte[][] getMarkerData(int marker);
}
