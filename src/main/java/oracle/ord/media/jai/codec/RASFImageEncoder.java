/*
 * Encodes a RenderedImage as RASF in two stages. The image is first written by a JAI codec chosen
 * from its colour model: gif for indexed, rpix for gray, bmp otherwise. That output goes into a
 * temporary BLOB on the default JDBC connection. MMTKImageProcessor then converts the BLOB
 * contents to RASF on the output stream. It adds Sun RLE compression when a RASFEncodeParam asks
 * for it, and monochrome content when the source colour model is monochrome.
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

public class RASFImageEncoder extends ImageEncoderImpl
{
  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  public RASFImageEncoder(OutputStream output, ImageEncodeParam param)
  {
    super(output, param);
    // encode writes the final RASF bytes to this stream, not to the temporary BLOB.
    this.output = output;
  }

  public void encode(RenderedImage image) throws IOException
  {
    ColorModel colorModel = image.getColorModel();
    // Monochrome is judged on the source image before any conversion; it later adds
    // "contentformat=monochrome" to the command.
    boolean monochrome = ImgUtils.colorModelIsMonochrome(colorModel);

    int colorSpaceType = colorModel.getColorSpace().getType();

    String format = null;

    // The indexed test comes first, so a palette image goes through gif even when its palette is
    // gray.
    if ((colorModel instanceof IndexColorModel))
    {
      format = "gif";
    }
    else if ((colorSpaceType == ColorSpace.CS_GRAY) || (colorSpaceType == ColorSpace.TYPE_GRAY))
    {
      format = "rpix";
    }
    else
    {
      format = "bmp";
    }

    debugPrinter.print(new StringBuffer().append("temporary outputformat is ").append(format).toString());

    ImageCodec codec = ImageCodec.getCodec(format);
    // The format must be registered with ImageCodec; code 719 means no codec was found and 720
    // means the codec refuses this image.
    if (null == codec) {
      throw new RuntimeImgException(719);
    }
    if (!codec.canEncodeImage(image, null)) {
      throw new RuntimeImgException(720);
    }
    Connection connection = null;
    try
    {
      connection = DriverManager.getConnection("jdbc:default:connection");

      BLOB temporaryLob = TemporaryLob.getTemporaryLob(connection);

      try (BlobOutputStream blobOutput = new BlobOutputStream(temporaryLob))
      {

        // Encode into an intermediate format first, then convert it to RASF
        ImageEncoder encoder = ImageCodec.createImageEncoder(format, blobOutput, null);

        encoder.encode(image);
        // Closing flushes the intermediate image into the LOB before BlobInputStream reads it
        // back.
        blobOutput.close();

        debugPrinter.print(new StringBuffer().append("JAI Encoded image into ").append(format).append(" done.").toString());

        String command = "fileformat=rasf";
        String params = "";

        BlobInputStream blobInput = new BlobInputStream(temporaryLob);

        // A compressed param on a monochrome image yields "fileformat=rasf
        // compressionformat=sunrle contentformat=monochrome".
        if ((this.param instanceof RASFEncodeParam) && (((RASFEncodeParam)this.param).isCompressed()))
        {
          command = new StringBuffer().append(command).append(" compressionformat=sunrle").toString();
        }

        if (monochrome)
        {
          command = new StringBuffer().append(command).append(" contentformat=monochrome").toString();
        }

        MMTKImageProcessor.process(command, params, blobInput, this.output);
      }
      finally
      {
        // The temporary LOB is freed on both success and failure.
        TemporaryLob.freeTemporaryLob(connection, temporaryLob);
      }
    }
    catch (SQLException e)
    {
      // Only database errors are wrapped; IOExceptions from either stage propagate as declared.
      throw new RuntimeImgException(714, e);
    }
  }
}
