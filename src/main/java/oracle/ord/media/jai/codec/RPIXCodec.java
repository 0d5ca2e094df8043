/*
 * Registers the "rpix" format with JAI's codec framework. It recognises files by a four-byte
 * header, creates RPIXImageDecoder and RPIXImageEncoder, and loads the parameter classes by name
 * on first use. canEncodeImage admits only images whose transfer type is not a 16-bit, int or
 * floating type.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.OutputStream;

public final class RPIXCodec extends ImageCodec
{
  /**
   * Filled on the first call to the matching getter and reused after that.
   */
  static Class decodeParamClass;
  static Class encodeParamClass;

  public String getFormatName()
  {
    return "rpix";
  }

  public int getNumHeaderBytes()
  {
    // Matches the four bytes that isFormatRecognized inspects.
    return 4;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    // "RPIX" magic
    return (header[0] == 82) && (header[1] == 80) && (header[2] == 73) && (header[3] == 88);
  }

  public Class getDecodeParamClass()
  {
    if (decodeParamClass == null) {
      decodeParamClass = classForName("oracle.ord.media.jai.codec.RPIXDecodeParam");
    }

    return decodeParamClass;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    return new RPIXImageDecoder(stream, param);
  }

  public Class getEncodeParamClass()
  {
    if (encodeParamClass == null) {
      encodeParamClass = classForName("oracle.ord.media.jai.codec.RPIXEncodeParam");
    }

    return encodeParamClass;
  }

  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param) {
    SampleModel sampleModel = image.getSampleModel();

    // Only byte data can be encoded
    int transferType = sampleModel.getTransferType();
    // Rejects the short, int and floating transfer types. TYPE_BYTE passes, and so does any type
    // not listed.
    if ((transferType == DataBuffer.TYPE_USHORT) || (transferType == DataBuffer.TYPE_SHORT) || (transferType == DataBuffer.TYPE_INT) || (transferType == DataBuffer.TYPE_FLOAT) || (transferType == DataBuffer.TYPE_DOUBLE))
    {
      return false;
    }

    // A null param is accepted; any other param must be an RPIXEncodeParam.
    return (param == null) || ((param instanceof RPIXEncodeParam));
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    return new RPIXImageEncoder(stream, param);
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class becomes NoClassDefFoundError, an Error rather than a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
