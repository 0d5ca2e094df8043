package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.media.jai.JAI;

import oracle.ord.media.jai.io.ExtBlobOutputStream;

/**
  The CvtCore module converts and processes an image: it decodes the
  source, applies the verbs of a command and encodes the result.

  <p>
  The two strings that <code>Convert</code> takes keep the names that
  <code>CvtAdapter.imageConvert</code> gives them, where <i>ft</i> is "the
  source image format" and <i>tt</i> "the target image format". The file
  format of a source with a header is found from its data, and a
  <code>CvtCommand</code> is built from a command, that format and a
  headerless description; so:
  <ul>
  <li><i>ft</i> describes the source's format where the data cannot: the
  headerless description of raw pixel data ("height width compression
  0xoffset pixelorder scanlineorder interleave bands b1 b2 b3", read
  through the rpix codec), empty or null for an image with a header;</li>
  <li><i>tt</i> describes the target: the command, verbs such as
  <code>fileFormat=GIFF scale=0.5</code>.</li>
  </ul>

  <p>
  Client and server side: <code>isClientSide()</code> is false only where
  <code>DriverManager</code> has a driver for the database's own
  connection, <code>jdbc:default:connection:</code>, as inside the
  database. There the command's quoted numbers are read in the session's
  NLS locale and all codecs are registered, including those that go
  through the database's multimedia toolkit; elsewhere the JVM's locale and
  the basic codecs are used. Outside a database, the stand-in driver
  (<code>oracle.jdbc.DefaultConnectionDriver</code>) registers itself only
  when the program that plays the database loads it by name, so in any
  other program the split still falls on the client side.
*/
public class CvtCore {

  /** The names under which CvtOps reads the QUANTIZE_* methods. */
  private static final String[] quantizeNames = {
    "error_diffusion", "ordered_dither", "threshold", "octree", "median_cut"
  };

  /**
    Converts the image read from <code>in</code> as the command
    <i>tt</i> asks, and writes the result to <code>out</code>.
    @param in the source image
    @param out the stream receiving the target image
    @param ft the headerless description of raw source data, or empty
    @param tt the command
    @throws ImgException with the IMG error number of a failure
  */
  public static void Convert(SeekableStream in, ExtBlobOutputStream out,
                             String ft, String tt) throws ImgException {
    try {
      ConvertMethod(in, out, ft, tt);
    } catch (ImgException e) {
      DebugPrinter.Print(1, e);
      throw e;
    } catch (RuntimeImgException e) {
      DebugPrinter.Print(1, e);
      throw e.getImgException();
    } catch (OutOfMemoryError e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(3);
    } catch (Throwable e) {
      DebugPrinter.Print(1, e);
      throw new ImgException(2);
    } finally {
      JAI.getDefaultInstance().getTileCache().flush();
    }
  }

  /**
    Returns true outside the database, where the default connection
    <code>jdbc:default:connection:</code> cannot be had.
  */
  public static boolean isClientSide() {
    try {
      DriverManager.getDriver("jdbc:default:connection:");
      return false;
    } catch (SQLException e) {
      return true;
    }
  }

  private static void ConvertMethod(SeekableStream in,
                                    ExtBlobOutputStream out,
                                    String ft, String tt)
          throws ImgException, IOException {
    DebugPrinter.SetLevel(CvtCommand.getDiagnosticsLevel(tt == null ? "" : tt));
    Codecs.registerCodecs(isClientSide());
    Operations.registerOps(false);

    // identify the source: raw data by its description, else by its header
    boolean headerless = (null != ft) && (ft.trim().length() > 0);
    String[] decoders;
    try {
      decoders = ImgUtils.getDecoderNames(in);
    } catch (IllegalArgumentException e) {
      throw new ImgException(702);
    } catch (IOException e) {
      throw new ImgException(703);
    }
    if (!headerless && decoders.length == 0) {
      throw new ImgException(
          (0 == ImgUtils.seekableStreamLength(in)) ? 701 : 705);
    }
    String codecName = headerless ? "rpix" : decoders[0];

    CvtCommand cmd = new CvtCommand(tt, codecName, ft);

    // decode the source (the page asked for, if any)
    RenderedImage src;
    try {
      ImageDecoder decoder =
        ImageCodec.createImageDecoder(codecName, in, cmd.decParam);
      src = cmd.hasPageNum ? decoder.decodeAsRenderedImage(cmd.pageNum)
                           : decoder.decodeAsRenderedImage();
      src = ImgUtils.setProperty(src, "codec_name", codecName);
    } catch (RuntimeImgException e) {
      throw e.getImgException();
    } catch (Exception e) {
      DebugPrinter.Print(2, e);
      throw new ImgException(703);
    }
    ImgUtils.printImageInfo(src, "Source image:");

    cmd.adjustCvtOptions(src);

    // the verbs: geometry first, then the point operations, then the content
    RenderedImage im = src;
    if (cmd.hasCut) {
      Rectangle cut = new Rectangle(cmd.x, cmd.y, cmd.width, cmd.height)
        .intersection(new Rectangle(im.getMinX(), im.getMinY(),
                                    im.getWidth(), im.getHeight()));
      if (cut.isEmpty()) {
        throw new ImgException(545);
      }
      im = CvtOps.crop(im, cut.x, cut.y, cut.width, cut.height);
    }
    if (cmd.hasXScale || cmd.hasYScale) {
      im = CvtOps.scaleXandY(withProps(im, cmd), cmd.xScale, cmd.yScale);
    } else if (cmd.hasFixedScale) {
      im = CvtOps.scaleFixed(withProps(im, cmd), cmd.xSize, cmd.ySize);
    } else if (cmd.hasMaxScale) {
      im = CvtOps.scaleMax(withProps(im, cmd), cmd.xSize, cmd.ySize);
    }
    if (cmd.hasRotation) {
      im = CvtOps.rotate(im, cmd.rotation);
    }
    im = CvtOps.flipAndMirror(im, cmd.hasFlip, cmd.hasMirror);
    if (cmd.hasGamma) {
      im = CvtOps.gammaCorrect(im, cmd.gammas);
    }
    if (cmd.hasContrast) {
      im = CvtOps.contrastEnhance(im, cmd.contrasts);
    }
    if (cmd.hasContent) {
      im = withProps(im, cmd);
      if (cmd.colorSpace == CvtCommand.COLORSPACE_MONO) {
        im = CvtOps.enforceMonochrome(im);
      } else if (cmd.colorSpace == CvtCommand.COLORSPACE_GRAY) {
        im = CvtOps.enforceGray(im, cmd.bitDepth, cmd.pixInterp, cmd.alphaSpec);
      } else {
        im = CvtOps.enforceRGB(im, cmd.bitDepth, cmd.pixInterp, cmd.alphaSpec);
      }
    }

    // encode (a format allowed but not registered on this side is unknown)
    ImageCodec codec = ImageCodec.getCodec(cmd.outputFormat);
    if (null == codec) {
      throw new ImgException(713);
    }
    cmd.setupEncodeParam();
    cmd.encodeMetadata(im);
    im = Codecs.encodeWorkarounds(im, cmd.outputFormat);
    ImgUtils.printImageInfo(im, "Target image:");
    if (!codec.canEncodeImage(im, cmd.encParam)) {
      throw new ImgException(720);
    }
    ImageEncoder encoder =
      ImageCodec.createImageEncoder(cmd.outputFormat, out, cmd.encParam);
    try {
      encoder.encode(im);
      out.flush();
    } catch (IOException e) {
      DebugPrinter.Print(2, e);
      throw new ImgException(710);
    }
  }

  /**
    Sets the properties through which CvtOps reads the tparams and
    quantize verbs.
  */
  private static RenderedImage withProps(RenderedImage im, CvtCommand cmd) {
    if (cmd.hasTParams) {
      im = ImgUtils.setProperty(im, "im_tparams", Integer.valueOf(cmd.tParams));
    }
    if (cmd.hasQuantizeMethod) {
      im = ImgUtils.setProperty(im, "im_quantize_method",
                                quantizeNames[cmd.quantizeMethod]);
    }
    if (cmd.hasQuantizeArgument) {
      im = ImgUtils.setProperty(im, "im_quantize_argument",
                                Integer.valueOf(cmd.quantizeArgument));
    }
    return im;
  }
}
