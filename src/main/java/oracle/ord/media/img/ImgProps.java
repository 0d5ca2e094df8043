package oracle.ord.media.img;

import java.util.Properties;

/**
  The ImgProps class holds the properties of an image, as
  <code>PropsCore</code> finds them: height, width, length, file format,
  content format and compression format; <code>formatProps</code> holds
  the same under the names of the multimedia toolkit (height, width,
  contentLength, fileFormat, contentFormat, compressionFormat) and, for
  client-side callers, every property that the decoder reported.
*/
public class ImgProps
{
  String fileFormat;
  String contentFormat;
  String compressionFormat;
  int height;
  int width;
  long length;
  Properties formatProps = new Properties();

  /**
    Copies the values of the fields into <code>formatProps</code>.
  */
  void syncPropsToFields()
  {
    formatProps.setProperty("height", Integer.toString(height));
    formatProps.setProperty("width", Integer.toString(width));
    formatProps.setProperty("contentLength", Long.toString(length));
    if (fileFormat != null) formatProps.setProperty("fileFormat", fileFormat);
    if (contentFormat != null) formatProps.setProperty("contentFormat", contentFormat);
    if (compressionFormat != null)
      formatProps.setProperty("compressionFormat", compressionFormat);
  }

  /** Returns the height in pixels. */
  public int getHeight()
  {
    return height;
  }

  /** Returns the width in pixels. */
  public int getWidth()
  {
    return width;
  }

  /** Returns the length of the image data in bytes. */
  public long getLength()
  {
    return length;
  }

  /** Returns the file format, for instance GIFF or JFIF. */
  public String getFileFormat()
  {
    return fileFormat;
  }

  /** Returns the content format, for instance 24BITRGB or MONOCHROME. */
  public String getContentFormat()
  {
    return contentFormat;
  }

  /** Returns the compression format, for instance DEFLATE or GIFLZW. */
  public String getCompressionFormat()
  {
    return compressionFormat;
  }

  /** Returns the format properties (see the class comment). */
  public Properties getFormatProps()
  {
    return formatProps;
  }
}
