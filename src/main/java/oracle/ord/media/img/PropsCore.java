package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;

import javax.media.jai.JAI;

/**
  The PropsCore module provides routines to access image properties.
  The routines of the PropsCore module include <code>GetProps</code> and
  <code>GetPropsClient</code>.
*/
public class PropsCore {

  /**
    Returns the properties of an image, given as a
    <code>SeekableStream</code> object.
    @param stream the image, as a <code>SeekableStream</code> object.
    @java
  */
  public static ImgProps GetProps(final SeekableStream stream)
          throws ImgException {
    try {
      return (ImgProps) AccessController.doPrivileged(
        new PrivilegedExceptionAction() {
          // doPrivileged runs on the calling thread, so the thread-local client flag set by
          // GetPropsClient is still visible here.
          public Object run() throws ImgException {
            return GetPropsMethod(stream);
          }
        });
    } catch (PrivilegedActionException e) {
      DebugPrinter.Print(1, e);
      // The cast holds because run declares only ImgException as a checked exception. Unchecked
      // exceptions from run are not wrapped and reach the catches below.
      throw (ImgException) e.getException();
    } catch (RuntimeImgException e) {
      DebugPrinter.Print(1, e);
      throw e.getImgException();
    } catch (OutOfMemoryError e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(3);
    } catch (Exception e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(2);
    } catch (Throwable e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(2);
    }
  }

  /**
    Returns the properties of an image, given as a
    <code>RenderedImage</code> object with the properties already
    set.
    @param image an image, as a <code>RenderedImage</code>
    object, with properties set.
    @java
  */
  public static ImgProps GetProps(RenderedImage image) throws ImgException {
    try {
      return GetPropsMethod(image);
    } catch (ImgException e) {
      DebugPrinter.Print(1, e);
      throw e;
    } catch (RuntimeImgException e) {
      DebugPrinter.Print(1, e);
      throw e.getImgException();
    } catch (OutOfMemoryError e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(3);
    } catch (Exception e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(2);
    } catch (Throwable e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(2);
    }
  }

  /**
    Returns the properties of an image, given as a
    <code>SeekableStream</code> object, including all format properties
    reported by the decoder.
    @param stream the image, as a <code>SeekableStream</code> object.
    @java
  */
  public static ImgProps GetPropsClient(SeekableStream stream)
          throws ImgException {
    try {
      // The flag is set before the call so that the shared GetProps path copies all format
      // properties. It is cleared in finally so that a failed call cannot leave later calls on
      // this thread in client mode.
      clientSideInvoker.set(Boolean.TRUE);
      return GetProps(stream);
    } finally {
      clientSideInvoker.set(Boolean.FALSE);
    }
  }

  /**
    Returns the properties of an image, given as a
    <code>RenderedImage</code> object, including all of its format
    properties.
    @param image an image, as a <code>RenderedImage</code> object,
    with properties.
    @java
  */
  public static ImgProps GetPropsClient(RenderedImage image)
          throws ImgException {
    try {
      clientSideInvoker.set(Boolean.TRUE);
      return GetProps(image);
    } finally {
      clientSideInvoker.set(Boolean.FALSE);
    }
  }

  // per thread: a client call on one thread is not seen by a call on another
  private static final ThreadLocal<Boolean> clientSideInvoker =
    ThreadLocal.withInitial(() -> Boolean.FALSE);

  /*************
     END PUBLIC methods
   *************/

  /**
    Internal method to actually decode.
  */
  private static ImgProps GetPropsMethod(SeekableStream stream)
          throws ImgException {
    // The codecs are registered only once, on first use, with the client flag of whichever call
    // comes first.
    if (!Codecs.isLoaded()) {
      Codecs.registerCodecs(clientSideInvoker.get());
    }

    RenderedImage im = null;
    ImgProps props = null;

    // identify the file

    String[] decoders;

    try {
      // An IllegalArgumentException maps to 702 and an IOException maps to 703.
      decoders = ImgUtils.getDecoderNames(stream);
    } catch (IllegalArgumentException e) {
      throw new ImgException(702);
    } catch (IOException e) {
      throw new ImgException(703);
    }

    // try to construct the image decoder

    if ((null == decoders) || (0 == decoders.length)) {

      // 0 length stream?

      if (0 == ImgUtils.seekableStreamLength(stream)) {
        throw new ImgException(701);
      } else {
        throw new ImgException(705);
      }
    }

    // Only the first matching decoder name is used.
    ImageDecoder decoder = ImageCodec.createImageDecoder(decoders[0],
                                                         stream, null);

    // decode the image

    try {
      im = decoder.decodeAsRenderedImage();
      // setProperty returns the image to use from here on, so the result replaces im.
      im = ImgUtils.setProperty(im, "codec_name", decoders[0]);
    } catch (RuntimeImgException e) {
      throw e.getImgException();
    } catch (Exception e) {
      DebugPrinter.Print(2, e);
      throw new ImgException(703);
    }

    props = GetPropsMethod(im);

    // finally correct the file size if GetProps from a RenderedImage
    // ('length' properties will always be 0 because it can't be known)
    props.length = ImgUtils.seekableStreamLength(stream);
    // The fields are synced again because the length changed after the first sync.
    props.syncPropsToFields();

    // clear the tile cache
    JAI.getDefaultInstance().getTileCache().flush();

    return props;
  }

  /**
    Internal method to do all the actual work.  Does not catch exceptions;
    the callers translate them into ImgException.
  */
  private static ImgProps GetPropsMethod(RenderedImage image)
          throws ImgException {

    ImgProps props = new ImgProps();

    // The image must carry a String "codec_name" property. findCompressionFormat also reads it,
    // and a stream decode sets it from the decoder name.
    props.fileFormat = Codecs.codecNameToFileFormat(
        (String) image.getProperty("codec_name"));

    props.height = image.getHeight();
    props.width = image.getWidth();
    props.contentFormat = findContentFormat(image);
    props.compressionFormat = findCompressionFormat(image);
    props.syncPropsToFields();

    // format properties are only copied for client-side callers

    if (clientSideInvoker.get()) {
      String[] propNames = image.getPropertyNames();
      if (null != propNames) {
        for (int i = 0; i < propNames.length; i++) {
          props.formatProps.setProperty(propNames[i],
                                        image.getProperty(propNames[i])
                                           .toString());
        }
      }
    }

    // clear the tile cache
    JAI.getDefaultInstance().getTileCache().flush();

    return props;
  }

  /************
   The routines below find the content-format and compression
   information about the image
   ***********/

  /**
    Builds up the content format for an image.

    <p>
    The content format of an image is a string supplying information
    about the pixel itself,
    as a combination of the number of bits per pixel,
    the sample layout,
    the color map information (if any is present),
    the color type and the transparency.

    @return the content format
    @java
  */
  public static String findContentFormat(RenderedImage image)
          throws ImgException {
    String colMap = "";                   // LUT or empty
    String colType = "";                  // GRAY, RGB, YCbCr,  etc.
    String bandCompression = "";          // sample layout, unless BIP
    String bitsPerPixel;                  // # bpp
    String transparency = "";             // T (transparent pixel) or A (alpha)

    // monochrome images are reported as such directly

    ColorModel colorModel = image.getColorModel();

    // Monochrome wins over every other rule, so no bit depth or colour type is added.
    if (ImgUtils.colorModelIsMonochrome(colorModel)) {
      return "MONOCHROME";
    }

    int colorSpaceType = colorModel.getColorSpace().getType();

    // Colour spaces other than these five give "RAW", with no bit depth or transparency parts.
    switch (colorSpaceType) {
      case ColorSpace.TYPE_Lab:
        colType = "Lab";
        break;
      case ColorSpace.TYPE_Luv:
        colType = "Luv";
        break;
      case ColorSpace.TYPE_RGB:
        colType = "RGB";
        break;
      case ColorSpace.TYPE_GRAY:
        colType = "GRAY";
        break;
      case ColorSpace.TYPE_YCbCr:
        colType = "YCbCr";
        break;
      default:
        return "RAW";
    }

    Object bandedProp = image.getProperty("sample_layout");

    // "BIP" is the default layout and adds nothing. Any other defined layout is inserted after the
    // bit depth.
    if ((null != bandedProp)
            && (Image.UndefinedProperty != bandedProp)
            && (!bandedProp.equals("BIP"))) {
      bandCompression = bandedProp.toString();
    }

    // bitsPerPixel. Get the pixel stride expressed in bits

    bitsPerPixel = new Integer(ImgUtils.inputBitDepth(image)).toString() +
                   "BIT";

    if (colorModel instanceof IndexColorModel) {

      colMap = "LUT";

      // a "direct" pixel interpretation overrides the color map
      Object mapPI = image.getProperty("pixel_interpretation");

      if (Image.UndefinedProperty != mapPI) {
        if (null != mapPI) {
          // An indexed image marked "direct" is reported without "LUT".
          if (mapPI.equals("direct")) {
            colMap = "";
          }
        }
      }

      // *** Gray color model

      if (ImgUtils.colorModelIsGray(colorModel)) {
        // A gray palette is reported as GRAY whatever its colour space type is.
        colType = "GRAY";
      }
    }

    // *** Test for transparency: an indexed color model with a
    //     transparent pixel counts as "T", any other alpha as "A".

    if (colorModel.hasAlpha()) {
      if ((colorModel instanceof IndexColorModel)
              && (((IndexColorModel) colorModel).getTransparentPixel() != -1)) {
        transparency = "T";
      } else {
        transparency = "A";
      }
    }

    // For example, an indexed RGB image with a transparent index and an input depth of 8 gives
    // "8BITLUTRGBT". A 24-bit RGB image with no alpha gives "24BITRGB".
    return bitsPerPixel + bandCompression + colMap + colType + transparency;
  }

  /************
   The routines below find the compression type of the image.
   ***********/

  /**
    Returns the compression type of the image, derived from the codec
    name, the interlace method and the compression property set by
    the codec.

    @return the compression type
    @java
  */
  public static String findCompressionFormat(RenderedImage image)
          throws ImgException {
    String compressionType;
    String interlaceStr = "";
    Object interlaceObj = image.getProperty("interlace_method");
    // "NONE" in any case adds no suffix. Any other method is appended upper-cased, so an "adam7"
    // PNG gives "DEFLATE-ADAM7". Locale.US keeps the case mapping independent of the default
    // locale.
    if ((Image.UndefinedProperty != interlaceObj)
            && (null != interlaceObj)
            && (((String) interlaceObj).compareToIgnoreCase("NONE") != 0)) {
      interlaceStr = "-" + ((String) interlaceObj).toUpperCase(Locale.US);
    }

    String codecName = (String) image.getProperty("codec_name");

    // Codec names are matched ignoring case. "fpx" is always "JPEG" and never takes the interlace
    // suffix.
    if (codecName.compareToIgnoreCase("fpx") == 0) {
      compressionType = "JPEG";
    } else if (codecName.compareToIgnoreCase("gif") == 0) {
      compressionType = "GIFLZW" + interlaceStr;
    } else if (codecName.compareToIgnoreCase("jpeg") == 0) {
      compressionType = "JPEG" + interlaceStr;
    } else if (codecName.compareToIgnoreCase("png") == 0) {
      compressionType = "DEFLATE" + interlaceStr;
    } else if (codecName.compareToIgnoreCase("wbmp") == 0) {
      compressionType = "NONE";
    } else if (codecName.compareToIgnoreCase("bmp") == 0) {
      // For BMP, the codec must set "compression". Either RLE variant is reported as "BMPRLE", and
      // anything else as "NONE".
      if (image.getProperty("compression").equals("BI_RLE8")
              || image.getProperty("compression").equals("BI_RLE4")) {
        compressionType = "BMPRLE";
      } else {
        compressionType = "NONE";
      }
    } else if ((codecName.compareToIgnoreCase("pbm") == 0)
            || (codecName.compareToIgnoreCase("pgm") == 0)
            || (codecName.compareToIgnoreCase("ppm") == 0)
            || codecName.compareToIgnoreCase("pnm") == 0) {
      if (image.getProperty("compression").equals("ASCII")) {
        compressionType = "ASCII";
      } else if (image.getProperty("compression").equals("RAW")) {
        compressionType = "RAW";
      } else {
        compressionType = "UNKNOWN";
      }
    } else if (codecName.compareToIgnoreCase("tiff") == 0) {

      String comp_method = (String) image.getProperty(
              "compression");

      // TIFF method names are mapped one to one, for example CCITT_G3_1D to HUFFMAN3. Any unlisted
      // method gives "UNKNOWN".
      if (comp_method.equals("NONE")) {
        compressionType = "NONE";
      } else if (comp_method.equals("CCITT_G3_1D")) {
        compressionType = "HUFFMAN3";
      } else if (comp_method.equals("CCITT_G3_2D")) {
        compressionType = "FAX3";
      } else if (comp_method.equals("CCITT_G4_2D")) {
        compressionType = "FAX4";
      } else if (comp_method.equals("LZW")) {
        compressionType = "LZW";
      } else if (comp_method.equals("LZWHDIFF")) {
        compressionType = "LZWHDIFF";
      } else if (comp_method.equals("PACKBITS")) {
        compressionType = "PACKBITS";
      } else if (comp_method.equals("JPEG")) {
        compressionType = "JPEG";
      } else if (comp_method.equals("DEFLATE")) {
        compressionType = "DEFLATE";
      } else {
        compressionType = "UNKNOWN";
      }
    } else if (codecName.compareToIgnoreCase("rpix") == 0) {
      String comp_method = (String) image.getProperty(
              "compression");

      // RPIX recognizes only NONE, FAX3 and FAX4.
      if (comp_method.equals("NONE")) {
        compressionType = "NONE";
      } else if (comp_method.equals("CCITT_G3_2D")) {
        compressionType = "FAX3";
      } else if (comp_method.equals("CCITT_G4_2D")) {
        compressionType = "FAX4";
      } else {
        compressionType = "UNKNOWN";
      }
    } else if (codecName.compareToIgnoreCase("ras") == 0) {

      // Raster codec sets the compression type

      compressionType = (String) image.getProperty("compression");
    } else if (codecName.compareToIgnoreCase("pcx") == 0) {

      // PCX codec sets the compression type

      compressionType = (String) image.getProperty("compression");
    } else if (codecName.compareToIgnoreCase("cals") == 0) {

      // CALS codec sets the compression type

      compressionType = (String) image.getProperty("compression");
    } else if (codecName.compareToIgnoreCase("pict") == 0) {

      // PICT codec sets the compression type

      compressionType = (String) image.getProperty("compression");
    } else if (codecName.compareToIgnoreCase("tga") == 0) {

      // TGA codec sets the compression type

      compressionType = (String) image.getProperty("compression");
    } else {
      // A codec not listed above gives "UNKNOWN" rather than an error.
      compressionType = "UNKNOWN";
    }

    return compressionType;
  }
}
