/*
 * Exposes a CALS raster as a single-tile JAI image and decodes it lazily through the MMTK
 * processor and a database temporary BLOB. The constructor reads only header properties from the
 * stream to set the size, the layout and a bilevel color model, and it rejects any content that is
 * not monochrome. The first request for tile (0,0) converts the whole stream to BMP in a temporary
 * BLOB, decodes that with JAI, adopts the decoded models and caches the raster. Later requests
 * return the cached raster.
 */
package oracle.ord.media.jai.codec;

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

import oracle.ord.media.codec.jpeg.TemporaryLob;
import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

class CALSImage extends PlanarImage {
    
    private static DebugPrinter debugPrinter = new DebugPrinter(3);
        
    /** The input source for this <code>CALSImage</code>. */
    protected SeekableStream input;
    
    /** The single tile which contains the entire image. */
    private WritableRaster theTile = null;
    
    /** The number of bits per pixel. */
    private int bitsPerPixel = 1;
    
    /**  The color space type. */
    private int colorSpaceType = ColorSpace.CS_GRAY;
    

    /** 
     * Constructs a <code>CALSImage</code> from a 
     * <code>SeekableStream</code>.
     *
     * @param input  The SeekableStream to read from.
     */
    
    CALSImage(SeekableStream input) {
        this.input = input;
        debugPrinter.print("Constructing CALSImage...");
        Properties props = null;
        try {
            // Reads header metadata only; an IOException is rethrown unchecked with its message.
            props = MMTKImageProcessor.getProperties(this.input);
        } catch (IOException e) {
            throw new RuntimeException (e.getMessage());
        }
        // Width and height must be present as decimal strings, otherwise Integer construction
        // throws NumberFormatException. Tile size equals image size, so the grid is exactly one
        // tile at origin 0,0.
        super.width = new Integer(props.getProperty("width"));
        super.height = new Integer(props.getProperty("height"));
        super.tileWidth = super.width;
        super.tileHeight = super.height;
        super.minX = 0;
        super.minY = 0;
        setProperty("compression", props.getProperty("compressionFormat"));
        
        String contentFormat = props.getProperty("contentFormat");
        // Any format name containing MONOCHROME in any letter case is accepted; a missing
        // contentFormat throws NullPointerException here.
        if (contentFormat.toUpperCase(Locale.US).indexOf("MONOCHROME") >= 0) {
            byte[] r = new byte[]{(byte) 0x00, (byte) 0xff};
            byte[] g = new byte[]{(byte) 0x00, (byte) 0xff};
            byte[] b = new byte[]{(byte) 0x00, (byte) 0xff};
            // Two-entry 1-bit palette in which index 0 is black and index 1 is white.
            super.colorModel = new IndexColorModel(1, 2, r, g, b);
            // Packs eight 1-bit pixels per byte, so a 100-pixel row takes 13 bytes.
            super.sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, super.width, super.height, 1);
            bitsPerPixel = 1;
            colorSpaceType = ColorSpace.CS_GRAY;
        } else {
            throw (new RuntimeImgException(705));
        } 
    }
    
    /** 
     * Returns the tile at position tileX,  tileY. 
     * A Raster contains the entire image data.
     * All other tiles but tile (0,0) are undefined.
     *
     * @param tileX The X index of the tile.
     * @param tileY The Y index of the tile.
     */
    public Raster getTile(int tileX, int tileY) {
        // All other tiles but tile (0,0) are undefined 
        if (tileX != 0 || tileY != 0) {
            throw new IllegalArgumentException("Illegal tile requested from a CALS Image.");
        }
            
        // Decoding happens once per image, and the cached raster is returned on every later call.
        if (theTile != null) {
            return theTile;
        }
        
        debugPrinter.print("Decoding CALSImage ...");
        
        try {
            // Uses the default JDBC connection, so decoding only works where that connection is
            // available.
            Connection conn = DriverManager.getConnection("jdbc:default:connection:");
            BLOB tempBlob = TemporaryLob.getTemporaryLob(conn);
            try (ExtBlobOutputStream outputStream = new ExtBlobOutputStream(tempBlob)) {
                MMTKImageProcessor.process("fileformat=BMPF", "", this.input, outputStream);
                // The tile is fetched inside this block because the BLOB holding the BMP is freed
                // in the finally clause right after.
                RenderedImage decodedImage = JAI.create ("stream", new BlobInputStream(tempBlob));
                // Replaces the models set by the constructor with those of the decoded BMP, so
                // after the first decode they follow the BMP layout rather than the 1-bit one.
                super.colorModel = decodedImage.getColorModel();
                super.sampleModel = decodedImage.getSampleModel();
                theTile = (WritableRaster) decodedImage.getTile(tileX, tileY);
            } finally {
                // The temporary BLOB is freed even when conversion or decoding fails.
                TemporaryLob.freeTemporaryLob(conn, tempBlob);
            }
        } catch (SQLException e) {
            // Database errors are wrapped with code 703, while I/O errors become unchecked
            // exceptions carrying only the message.
            throw (new RuntimeImgException(703, e));
        } catch (IOException e) {
            throw new RuntimeException (e.getMessage());
        }
        return (Raster) theTile;       
    }
}
