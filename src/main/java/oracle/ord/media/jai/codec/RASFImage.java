/*
 * Describes a RASF image as one JAI tile. The constructor reads width, height, compression and
 * content format through MMTKImageProcessor, then picks a colour model and sample model from the
 * content format. getTile converts the input with MMTKImageProcessor into BMPF, RPIX or GIFF
 * inside a temporary BLOB on the default JDBC connection, and reads that BLOB back through JAI's
 * "stream" operation. The resulting raster is cached in theTile, and the decoded image's colour
 * and sample models replace the constructor's. For LUT images the constructor calls getTile at
 * once, because their models are known only after decoding.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.color.ColorSpace;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.codec.jpeg.TemporaryLob;
import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

class RASFImage extends PlanarImage {
  private static DebugPrinter debugPrinter = new DebugPrinter(3);
  protected SeekableStream input;
  /**
   * Holds the single decoded raster, filled by the first successful getTile call and returned
   * unchanged on every later call.
   */
  private WritableRaster theTile = null;
  /**
   * Holds the depth parsed from the content format, or 1 for monochrome; getTile uses it to pick
   * the intermediate format.
   */
  private int bitsPerPixel = 0;
  private int colorSpaceType = ColorSpace.CS_LINEAR_RGB;

  RASFImage(SeekableStream input) {
    this.input = input;
    debugPrinter.print("Constucting RASFImage ...");
    Properties properties = null;
    try {
      properties = MMTKImageProcessor.getProperties(this.input);
    }
    catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
    // The whole image is one tile, so the tile size equals the image size and getTile accepts only
    // tile (0,0).
    this.width = new Integer(properties.getProperty("width"));
    this.height = new Integer(properties.getProperty("height"));
    this.tileWidth = this.width;
    this.tileHeight = this.height;
    this.minX = 0;
    this.minY = 0;

    setProperty("compression", properties.getProperty("compressionFormat"));

    // Upper-casing with Locale.US makes the keyword matches below independent of case and of the
    // default locale.
    String contentFormat = properties.getProperty("contentFormat").toUpperCase(Locale.US);

    if (contentFormat.indexOf("MONOCHROME") >= 0) {
      // Palette entry 0 is black and entry 1 is white, since byte -1 is 0xFF, or 255 unsigned.
      byte[] reds = {0, -1};
      byte[] greens = {0, -1};
      byte[] blues = {0, -1};

      this.colorModel = new IndexColorModel(1, 2, reds, greens, blues);
      // Packs eight one-bit pixels into each byte.
      this.sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, this.width, this.height, 1);

      this.bitsPerPixel = 1;
      this.colorSpaceType = ColorSpace.CS_GRAY;
    }
    else {
      // Parses the digits before "BIT" as the depth, so "24BITRGB" gives 24. If "BIT" is absent,
      // substring gets -1 and throws; a non-numeric prefix throws NumberFormatException.
      this.bitsPerPixel = new Integer(contentFormat.substring(0, contentFormat.indexOf("BIT"))).intValue();

      // A match must come after position 0, which the depth prefix gives every well-formed value.
      if (contentFormat.indexOf("RGB") > 0)
      {
        if (this.bitsPerPixel != 24) {
          throw new RuntimeImgException(705);
        }

        // Uses three byte bands interleaved per pixel, which is why only 24 bits is accepted.
        this.sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, this.width, this.height, 3);

        this.colorModel = ImageCodec.createComponentColorModel(this.sampleModel);

        this.colorSpaceType = ColorSpace.CS_LINEAR_RGB;
      }
      else if (contentFormat.indexOf("GRAYSCALE") > 0)
      {
        if (this.bitsPerPixel != 8) {
          throw new RuntimeImgException(705);
        }

        this.sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, this.width, this.height, 1);

        this.colorModel = ImageCodec.createComponentColorModel(this.sampleModel);

        this.colorSpaceType = ColorSpace.CS_GRAY;
      }
      else
      {
        // Any format that is neither RGB nor grayscale must be an 8-bit LUT, or it is rejected.
        if ((contentFormat.indexOf("LUT") <= 0) || (this.bitsPerPixel != 8)) {
          throw new RuntimeImgException(705);
        }

        this.colorSpaceType = ColorSpace.CS_sRGB;
        // Color and sample models of LUT images come from the decoded tile
        getTile(0, 0);
      }
    }
  }

  public Raster getTile(int tileX, int tileY)
  {
    // Only one tile exists, so any coordinate other than (0,0) is refused.
    if ((tileX != 0) || (tileY != 0)) {
      throw new IllegalArgumentException("Illegal tile requested from a RASF Image.");
    }
    if (this.theTile != null)
    {
      return this.theTile;
    }

    Connection connection = null;
    try
    {
      // The temporary LOB is created on this server-side default connection and later freed
      // through it.
      connection = DriverManager.getConnection("jdbc:default:connection:");

      BLOB temporaryLob = TemporaryLob.getTemporaryLob(connection);
      try (ExtBlobOutputStream stream = new ExtBlobOutputStream(temporaryLob))
      {

        String params = "";

        String command = null;

        // Picks the intermediate format. A depth above 8, or a monochrome palette, gives BMPF, so
        // "24BITRGB" goes to BMPF. 8-bit gray gives RPIX, and the 8-bit LUT case falls through to
        // GIFF. For LUT images colorModel is still null here, so the monochrome test is skipped.
        if ((this.bitsPerPixel > 8) || ((this.colorModel != null) && (ImgUtils.colorModelIsMonochrome(this.colorModel))))
        {
          command = "fileformat=BMPF";
        }
        else if (this.colorSpaceType == ColorSpace.CS_GRAY)
        {
          command = "fileformat=RPIX";
        }
        else
        {
          command = "fileformat=GIFF";
        }

        debugPrinter.print(new StringBuffer().append("Decoding RASFImage command: ").append(command).toString());

        // Convert to an intermediate format, then read it back through JAI
        MMTKImageProcessor.process(command, params, this.input, stream);

        RenderedImage image = JAI.create("stream", new BlobInputStream(temporaryLob));

        // From here on, getColorModel and getSampleModel report the models of the decoded data.
        this.colorModel = image.getColorModel();
        this.sampleModel = image.getSampleModel();

        this.theTile = ((WritableRaster)image.getTile(tileX, tileY));
      }
      finally
      {
        // The temporary LOB is released whether decoding succeeded or threw.
        TemporaryLob.freeTemporaryLob(connection, temporaryLob);
      }
    }
    catch (SQLException e)
    {
      // Database failures are wrapped with code 703. I/O failures become unchecked exceptions that
      // keep only the message.
      throw new RuntimeImgException(703, e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage());
    }

    return this.theTile;
  }
}
