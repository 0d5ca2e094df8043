/*
 * Writes a JAI image as PICT in two steps. JAI first encodes the image into a temporary database
 * BLOB, as GIF for indexed or gray color and as BMP for all other color. MMTKImageProcessor then
 * converts that BLOB into PICT on the encoder's output stream. The compression and monochrome
 * attributes for the conversion come from a PICTEncodeParam and from the image's color model.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.codec.jpeg.TemporaryLob;
import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

public class PICTImageEncoder extends ImageEncoderImpl {
  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  public PICTImageEncoder(OutputStream output, ImageEncodeParam param) {
    super (output, param);
    // Destination of the final PICT bytes; the temporary BLOB only holds the intermediate
    // encoding.
    this.output = output;
  }

  public void encode(RenderedImage image) throws IOException {
    ColorModel  cm = image.getColorModel();
    // Monochrome images are flagged so that the conversion is told to write monochrome content.
    boolean  isBitImage = ImgUtils.colorModelIsMonochrome(cm);
    int csType = cm.getColorSpace().getType();
    String outputFormat = null;

    // Encode to an intermediate format with JAI first, then convert it to PICT
    if ((cm instanceof IndexColorModel) ||
        (csType == ColorSpace.TYPE_GRAY)) {
      outputFormat = "gif";
    }
    else {
      outputFormat = "bmp";
    }
    debugPrinter.print("temporary outputformat is " + outputFormat);
    ImageCodec c = ImageCodec.getCodec(outputFormat);
    // Error 719 if no JAI codec is registered for the chosen format, 720 if that codec cannot
    // encode this image.
    if (null == c)
        throw new RuntimeImgException(719);

    if (!c.canEncodeImage(image, null))
        throw new RuntimeImgException(720);

    try {
      String inFileAttrs = "";
      String outFileAttrs = "";
      OutputStream out = null;
      Connection conn = DriverManager.getConnection("jdbc:default:connection");
      BLOB tmpBlob = TemporaryLob.getTemporaryLob(conn);
      try {
        out = new BlobOutputStream(tmpBlob);
        ImageEncoder enc = ImageCodec.createImageEncoder(outputFormat, out, null);
        enc.encode(image);
        // Closed before the BLOB is opened for reading; the finally block closes it again on every
        // path.
        out.close();
        debugPrinter.print("JAI Encoding to " + outputFormat + " done.");

        inFileAttrs = "fileformat=pict";

        InputStream blobInputStream = new BlobInputStream(tmpBlob);

        // Without a PICTEncodeParam no compression attribute is added. Compression 1 selects
        // packbits; any other value selects JPEG, with a quality attribute only when one is set,
        // e.g. quality "75" gives "fileformat=pict compressionformat = jpeg compressionquality =
        // 75".
        if (param instanceof PICTEncodeParam) {
          if ((((PICTEncodeParam) param).getCompression()) == 1) {
            inFileAttrs = inFileAttrs + " compressionformat = packbits";
          }
          else {
            inFileAttrs = inFileAttrs + " compressionformat = jpeg";
            String qual = (String) ((PICTEncodeParam) param).getCompressionQuality();
            if (null != qual)
              inFileAttrs = inFileAttrs + " compressionquality = " + qual;
          }
        }

        if (isBitImage)
           inFileAttrs = inFileAttrs + " contentformat=monochrome";

        // The attribute string goes in the argument position that PICTImage uses for its
        // conversion command, and the second attribute string stays empty.
        MMTKImageProcessor.process(inFileAttrs, outFileAttrs, blobInputStream, output);
      }
      finally {
        if (out != null)
          out.close();
        TemporaryLob.freeTemporaryLob(conn, tmpBlob);
      }
    }
    catch (SQLException e) {
      // Database failures, including getting the connection or the BLOB, become image error 714.
      throw new RuntimeImgException(714, e);
    }
  }
} // End of oracle.ord.media.jai.codec.PICTImageEncoder
