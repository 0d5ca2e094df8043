/*
 * Presents a PICT stream as a JAI image made of one tile that covers the whole picture. The
 * constructor reads the image properties through MMTKImageProcessor to set the size. For
 * monochrome and RGB content it also sets a first color and sample model, while LUT content is
 * decoded at once. getTile converts the stream into GIF or BMP in a temporary database BLOB,
 * decodes that with JAI, and keeps the resulting raster, color model and sample model; later calls
 * return the stored raster.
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
import java.io.OutputStream;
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

class PICTImage extends PlanarImage {
  private static DebugPrinter debugPrinter = new DebugPrinter(3);
 // Store input source as a stream
  protected SeekableStream input;
  /**
   * Decoded raster for the single tile; it stays null until getTile succeeds and is then returned
   * as is.
   */
  private WritableRaster theTile = null;
  private int bitsPerPixel = 0;
  private int colorSpaceType = ColorSpace.CS_LINEAR_RGB;

  PICTImage(SeekableStream stream) {
    this.input = stream;
    debugPrinter.print("Parsing PICT Image..");
    Properties props = null;
    try {
      props = MMTKImageProcessor.getProperties(input);
    }
    catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
    width = new Integer(props.getProperty("width"));
    height = new Integer(props.getProperty("height"));
    // The tile is the whole image, so the tile grid has exactly one tile, at (0,0).
    tileWidth = width;
    tileHeight = height;
    minX  = 0;
    minY  = 0;
    setProperty("compression", props.getProperty("compressionFormat"));
    String contentFormat = props.getProperty("contentFormat").toUpperCase(Locale.US);

    if (contentFormat.indexOf("MONOCHROME") >= 0) {
      byte[] r = {(byte)0, (byte)0xff};
      byte[] g = {(byte)0, (byte)0xff};
      byte[] b = {(byte)0, (byte)0xff};
      colorModel = new IndexColorModel(1, 2, r, g, b);
      sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1);
      bitsPerPixel = 1;
      colorSpaceType = ColorSpace.CS_GRAY;
      return;
    }
    else {
       // The depth is the number before BIT: a format such as "24BITRGB" gives "24", so 24. A
       // format without BIT makes substring throw.
       bitsPerPixel = (new Integer(contentFormat.substring(0,contentFormat.indexOf("BIT")))).intValue();
       // By this point the string begins with the parsed digits, so a match at index 0 cannot
       // occur and a greater-than-zero test is enough.
       if (contentFormat.indexOf("RGB") > 0) {
        if (bitsPerPixel == 24 || bitsPerPixel == 16) {
          // R, G and B bands, also for 16-bit pixels (5 bits each)
          sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 3);
          colorModel = ImageCodec.createComponentColorModel(sampleModel);
          colorSpaceType = ColorSpace.CS_LINEAR_RGB;
        }
        else {
          throw new RuntimeImgException("Unsupported RGB format in PICT", 705);
        }
      } // If RGB
      else if (contentFormat.indexOf("LUT") > 0) {
        colorSpaceType = ColorSpace.CS_sRGB;
        if (bitsPerPixel == 8 || bitsPerPixel == 4 || bitsPerPixel == 2) {
          // LUT images get no model here; decoding the tile now sets colorModel and sampleModel
          // from the converted image.
          getTile(0,0);
        } else {
          throw new RuntimeImgException("Unsupported LUT content format in PICT", 705);
        }
      } // If LUT
      else {
        throw new RuntimeImgException("Unsupported content format", 705);
      }
    } // Else
  } // Constructor

  public java.awt.image.Raster getTile (int tileX, int tileY) {
    String inFileAttrs = "";
    if (tileX != 0 || tileY != 0)
      throw new IllegalArgumentException("Illegal tile requested from a PICT Image.");
    if (theTile != null){
       return theTile;
    }
    try {
      // Uses the default server-side JDBC connection, so this code needs to run inside the
      // database session that supplies it.
      Connection conn = DriverManager.getConnection("jdbc:default:connection:");
      BLOB outBLOB = TemporaryLob.getTemporaryLob(conn);
      try (OutputStream out = new ExtBlobOutputStream(outBLOB)) {
        String cmd = "";
        // 8-bit data, and 1-bit data whose color model is not monochrome, go through GIF;
        // everything else goes through BMP. For RGB images the decoded image's models then replace
        // the ones set in the constructor.
        if (bitsPerPixel == 8 || (bitsPerPixel == 1 && !ImgUtils.colorModelIsMonochrome(colorModel))) {
          // Use GIF
          cmd = "fileformat=GIFF";
        } else {
          // Use BMP
          cmd = "fileformat=BMPF";
        }
        debugPrinter.print("Decoding PICT: Command = " + cmd);
        MMTKImageProcessor.process(cmd, inFileAttrs, input, out);
        // The tile is taken from the decoded image before the finally block frees the temporary
        // BLOB that this stream reads from.
        RenderedImage ri = JAI.create("stream", new BlobInputStream(outBLOB));
        colorModel = ri.getColorModel();
        sampleModel = ri.getSampleModel();
        theTile = (WritableRaster) ri.getTile(tileX, tileY);
      }
      finally {
        TemporaryLob.freeTemporaryLob(conn, outBLOB);
      }
    }
    catch (SQLException e) {
      // Database errors become image error 703; I/O errors keep only their message.
      throw new RuntimeImgException(703, e);
    }
    catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
    return theTile;
  } // getTile

} // End of oracle.ord.media.jai.codec.PICTImage
