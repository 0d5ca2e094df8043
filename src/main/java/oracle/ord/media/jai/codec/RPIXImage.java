package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.codec.ccitt.FaxDecoder;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

/**
 * An implementation of the PlanarImage class for fetching data from an
 * RPIX image.
 *
 * The header is parsed (or taken from a RAWDecodeParam) when the image
 * is constructed; the raster data is read from the stream into a single
 * tile covering the whole image the first time it is requested.
 */
class RPIXImage extends PlanarImage
{
    private static DebugPrinter debugPrinter = new DebugPrinter(3);


    // Here are the header items I care about
    protected static final int INTERLEAVE_BIP = 0x01;
    protected static final int INTERLEAVE_BIL = 0x02;
    protected static final int INTERLEAVE_BSQ = 0x03;
    protected static final int SCANLINE_ORDER_NORMAL = 0x01;
    protected static final int SCANLINE_ORDER_INVERSE = 0x02;
    protected static final int PIXEL_ORDER_NORMAL = 0x01;
    protected static final int PIXEL_ORDER_REVERSE = 0x02;
    /**
     * These are the byte values stored in the header; readFromStream rejects any other value for
     * each field.
     */
    protected static final int COMPRESSION_NONE = 0x01;
    protected static final int COMPRESSION_FAX3 = 0x02;
    protected static final int COMPRESSION_FAX4 = 0x03;

    // Since you can turn off one or more color channels, we'll need to
    // accept some channel numbers that are invalid and indicate this.
    protected static final int CHANNEL_UNDEFINED = 0x00;

    // Length of the fixed part of the header
    protected static final int HEADER_LEN = 34;

    // The fixed part of the magic number at the start of the file
    protected static final char[] MAGIC_ID =
        {'R', 'P', 'I', 'X'};

    /**
     * The header code and the tile readers share this stream, and its position is carried from one
     * to the next.
     */
    protected SeekableStream input;
    protected RPIXImageHeader imageHeader;
    protected RPIXDecodeParam decodeParam;

    /**
     * An inner class to keep track of all the header fields.
     * The header length also gives the offset of the raster data.
     */
    protected class RPIXImageHeader
    {
        // Mandatory fields
        protected long  hdrLength;
        protected int   majorVersion;
        protected int   minorVersion;
        protected long  width;
        protected long  height;
        protected int   compType;
        protected int   pixelOrder;
        protected int   scanlineOrder;
        protected int   interleave;
        protected int   numBands;
        protected int   redChannel;
        protected int   greenChannel;
        protected int   blueChannel;

        /**
         * A routine to fill out an RPIXImageHeader based on a RAWDecodeParam.
         * Also, called directly when we're not reading a stream.
         *
         * @param  s  The stream we're reading from.
         * @param  p  The RAWDecodeParam to use.
         * @exception  IOException If there was an I/O error getting data
         *             from the stream.
         */
        protected void setFromParam(SeekableStream s, RAWDecodeParam p)
          throws IOException
        {
            // Set the things we'll have to read from the file
            hdrLength = p.getRawDataOffset();
            // Param-supplied headers are given version 1.0, the only version readFromStream
            // accepts.
            majorVersion = 1;
            minorVersion = 0;

            // These items come straight from the param.
            width = (long) p.getRawWidth();
            height = (long) p.getRawHeight();
            compType = p.getRawCompression();
            pixelOrder = p.getRawPixelOrder();
            scanlineOrder = p.getRawScanlineOrder();
            interleave = p.getRawInterleave();
            numBands = p.getRawNumBands();
            redChannel = p.getRawRedBand();
            greenChannel = p.getRawGreenBand();
            blueChannel = p.getRawBlueBand();

            // Position the stream at the start of the data.
            if (hdrLength > 0)
                s.seek(hdrLength);
        }

        /**
         * A routine to read the header and any optional items we may
         * encounter for RPIX.  Once we have this information, we can
         * create an image and return it.
         *
         * @param  s  The SeekableStream we'll read the header from.
         */
        protected void readFromStream(SeekableStream s)
        {
            try
            {
                int   i;

                // Read in the Magic Number
                for (i=0; i < MAGIC_ID.length; i++)
                {
                    // read() returns -1 at end of stream, which never matches a magic character,
                    // so a file shorter than the magic fails here.
                    if (s.read() != MAGIC_ID[i])
                        throw new RuntimeImgException
                            ("Invalid magic value for RPIX image",
                             705);
                }
                debugPrinter.print("Magic value confirmed");

                // The header length is the ULONG value plus 4
                // (because the first 4 bytes are always the same)
                // and gives us an offset to the data.
                hdrLength = s.readUnsignedInt() + 4;
                // The stored length leaves out the 4 magic bytes, so 4 is added to give an offset
                // from the start of the file. The fixed fields total 34 bytes (4 magic, 4 length,
                // 2 version, 8 size, 5 single bytes, 3 channels, 8 reserved), so a stored value of
                // 30 gives exactly HEADER_LEN.
                if (hdrLength < HEADER_LEN)
                {
                    throw new RuntimeImgException
                        ("Header length specified is too short for " +
                         "RPIX image",
                         705);
                }
                debugPrinter.print("Header is " + hdrLength + " bytes long");

                // The version number will be 1.0 for now.
                majorVersion = s.readUnsignedByte();
                minorVersion = s.readUnsignedByte();
                // Anything above 1.0 is rejected, including 1.1. A major version of 0 is not
                // rejected.
                if ((majorVersion > 1) || (minorVersion > 0))
                {
                    throw new RuntimeImgException(
                        "Incompatible version number for RPIX image",
                        705);
                }
                debugPrinter.print("Version number = " + majorVersion + "." + minorVersion);

                // The width and height.  AWT can't handle dimensions
                // beyond Integer.MAX_VALUE.
                width = s.readUnsignedInt();
                height = s.readUnsignedInt();
                // readUnsignedInt yields a long of up to 4294967295, so this limit is what makes
                // the later int casts of width and height safe.
                if ((width > Integer.MAX_VALUE) ||
                    (height > Integer.MAX_VALUE))
                {
                    throw new RuntimeImgException(
                       "RPIX image larger than AWT allows",
                       705);
                }
                debugPrinter.print("Image size is " + width + " x " + height);

                // Compression type.
                compType = s.readUnsignedByte();
                if ((compType != COMPRESSION_NONE) &&
                    (compType != COMPRESSION_FAX3) &&
                    (compType != COMPRESSION_FAX4))
                {
                    throw new RuntimeImgException(
                        "Unsupported compression type in RPIX image",
                        705);
                }
                debugPrinter.print("Compression = " + compType);

                // Pixel order
                pixelOrder = s.readUnsignedByte();
                if ((pixelOrder != PIXEL_ORDER_NORMAL) &&
                    (pixelOrder != PIXEL_ORDER_REVERSE))
                {
                    throw new RuntimeImgException(
                        "Unsupported pixel order in RPIX image",
                        705);
                }
                debugPrinter.print("Pixel order = " + pixelOrder);

                // Scanline order
                scanlineOrder = s.readUnsignedByte();
                if ((scanlineOrder != SCANLINE_ORDER_NORMAL) &&
                    (scanlineOrder != SCANLINE_ORDER_INVERSE))
                {
                    throw new RuntimeImgException(
                       "Unsupported scanline order in RPIX image",
                       705);
                }
                debugPrinter.print("Scanline order = " + scanlineOrder);

                // Interleave scheme
                interleave = s.readUnsignedByte();
                if ((interleave != INTERLEAVE_BIP) &&
                    (interleave != INTERLEAVE_BIL) &&
                    (interleave != INTERLEAVE_BSQ))
                {
                    throw new RuntimeImgException(
                       "Unsupported pixel interleave in RPIX image",
                       705);
                }
                debugPrinter.print("Interleave = " + interleave);

                // Number of bands
                numBands = s.readUnsignedByte();
                if (0 == numBands)
                {
                    throw new RuntimeImgException(
                       "Unsupported number of bands in RPIX image",
                       705);
                }
                debugPrinter.print("Number of bands = " + numBands);

                // Channel numbers for the bands
                // Mark the bands that are undefined with 0's.
                redChannel = s.readUnsignedByte();
                // Red must always name a band, but green and blue may be 0 (CHANNEL_UNDEFINED),
                // which marks them as turned off. Only the upper bound against numBands is
                // checked.
                if ((CHANNEL_UNDEFINED == redChannel) ||
                    (redChannel > numBands))
                {
                    throw new RuntimeImgException(
                       "Invalid red channel specified in RPIX image",
                       516);
                }
                debugPrinter.print("Red channel = " + redChannel);
                greenChannel = s.readUnsignedByte();
                if (greenChannel > numBands)
                {
                    throw new RuntimeImgException(
                       "Invalid green channel specified in RPIX image",
                       516);
                }
                debugPrinter.print("Green channel = " + greenChannel);
                blueChannel = s.readUnsignedByte();
                if (blueChannel > numBands)
                {
                    throw new RuntimeImgException(
                       "Invalid blue channel specified in RPIX image",
                       516);
                }
                debugPrinter.print("Blue channel = " + blueChannel);

                // Reserved area
                if (0 != s.readLong())
                {
                    throw new RuntimeImgException(
                        "Invalid values in reserved area",
                        705);
                }
                debugPrinter.print("Reserved area clean");

                /*
                 * Now we're at the end of the fixed header.  Anything
                 * beyond it is not read; the hdrLength we read earlier
                 * lets us skip to the raster data.
                 */
                if (hdrLength > HEADER_LEN)
                {
                    debugPrinter.print("Skipping " + (hdrLength - HEADER_LEN) +
                        " bytes to raster");
                    // After the fixed fields the stream is at byte 34. A longer header is skipped
                    // by an absolute seek, and an exact 34-byte header needs no seek.
                    s.seek(hdrLength);
                }
                // We've got to be at the raster data.
            }
            catch (RuntimeImgException e)
            {
                // RuntimeImgException passes through unchanged so its code survives. Any other
                // failure, IOException included, becomes a plain RuntimeException carrying only
                // the message.
                throw e;
            }
            catch (Exception e)
            {
                // Make a generic RuntimeException and make sure
                // to include the message from the originating exception.
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Filled lazily by getTile, then returned on every later call.
     */
    private WritableRaster theTile = null; // The tile we keep around

    // These are used for handling flexible representations after reading
    // an uncompressed RPIX file.
    private int pixelStride;
    private int scanlineStride;
    private int[] bandOffsets;
    private int[] bankIndices;
    // This contains the bands we're using on the way in/out for truncated
    // banded files.
    private int[] inBankIndices;
    /**
     * This is the number of bands held in the tile buffer. It equals numBands except for truncated
     * BSQ, where it is 3 or 1.
     */
    private int numOutBands;

    /**
     * The constructor.  Take in an image stream.
     *
     * @param input  An input stream.
     * @param p The decode parameters; a RAWDecodeParam supplies the header
     *          values, null means defaults.
     * @exception IOException If there was an I/O error getting data
     *            from the stream.
     */
    RPIXImage (SeekableStream input, RPIXDecodeParam p)
        throws IOException
    {
        this.input = input;
        // Either header path leaves the stream at the start of the raster data, which is where
        // every read routine in getTile begins.
        this.imageHeader = new RPIXImageHeader();

        /* Fill out the header, either stuff from a param, or from a file.
         */
        if (p instanceof RAWDecodeParam)
        {
            this.imageHeader.setFromParam(this.input, (RAWDecodeParam) p);
        }
        else
        {
            // By nature of the preceding if, p is NULL or a RPIXDecodeParam.
            this.imageHeader.readFromStream(this.input);
        }

        // Keep a copy of the given parameters, or use the defaults for null.
        if (p != null)
        {
            // The channel fields are filled in on decodeParam below, so header defaults are
            // resolved on this copy and not on p.
            try  { this.decodeParam = (RPIXDecodeParam) p.clone(); }
            catch (Exception e) { throw new RuntimeException(e.getMessage()); }
        }
        else
            decodeParam = new RPIXDecodeParam();

        // Set up the channel assignments from the header if we need to.
        // Note that we do a general range check against numBands as well.
        if (RPIXDecodeParam.BAND_DEFAULT == decodeParam.getRedChannel())
            decodeParam.redChannel = imageHeader.redChannel;
        else if (decodeParam.getRedChannel() > imageHeader.numBands)
        {
            throw new RuntimeImgException(
                "Specified red channel out of range",
                732);
        }

        if (RPIXDecodeParam.BAND_DEFAULT == decodeParam.getGreenChannel())
            decodeParam.greenChannel = imageHeader.greenChannel;
        else if (decodeParam.getGreenChannel() > imageHeader.numBands)
        {
            throw new RuntimeImgException(
                "Specified green channel out of range",
                732);
        }

        if (RPIXDecodeParam.BAND_DEFAULT == decodeParam.getBlueChannel())
            decodeParam.blueChannel = imageHeader.blueChannel;
        else if (decodeParam.getBlueChannel() > imageHeader.numBands)
        {
            throw new RuntimeImgException(
                "Specified blue channel out of range",
                732);
        }

        // Both values fit in an int: readFromStream caps them at Integer.MAX_VALUE, and
        // setFromParam takes them from int getters.
        this.width = (int) imageHeader.width;
        this.height = (int) imageHeader.height;

        // Set sample arrangement information
        switch (imageHeader.interleave)
        {
        case INTERLEAVE_BIP:
            this.setProperty("sample_layout", "BIP");
            break;
        case INTERLEAVE_BIL:
            this.setProperty("sample_layout", "BIL");
            break;
        case INTERLEAVE_BSQ:
            this.setProperty("sample_layout", "BSQ");
            break;
        default:
            // Check above should've caught this, so this indicates internal problem
            throw new RuntimeImgException(582);
        }

        switch (imageHeader.pixelOrder)
        {
        case PIXEL_ORDER_NORMAL:
            this.setProperty("pixel_order", "NORMAL");
            break;
        case PIXEL_ORDER_REVERSE:
            this.setProperty("pixel_order", "REVERSE");
            break;
        default:
            // Check above should've caught this, so this indicates internal problem
            throw new RuntimeImgException(586);
        }

        switch (imageHeader.scanlineOrder)
        {
        case SCANLINE_ORDER_NORMAL:
            this.setProperty("scanline_order", "NORMAL");
            break;
        case SCANLINE_ORDER_INVERSE:
            this.setProperty("scanline_order", "INVERSE");
            break;
        default:
            // Check above should've caught this, so this indicates internal problem
            throw new RuntimeImgException(587);
        }

        // Set the compression type for the reader based on type in header.
        switch (imageHeader.compType)
        {
        case COMPRESSION_NONE:
            this.setProperty("compression", "NONE");
            break;
        case COMPRESSION_FAX3:
            this.setProperty("compression", "CCITT_G3_2D");
            break;
        case COMPRESSION_FAX4:
            this.setProperty("compression", "CCITT_G4_2D");
            break;
        default:
            // Check above should've caught this, so this indicates internal problem
            throw new RuntimeImgException(583);
        }

        // There are constraints on what's acceptable for a compressed RPIX file.
        // You can have one band only, and you can only have one channel.
        if (imageHeader.compType != COMPRESSION_NONE)
        {
            // CCITT data is one bit per pixel, so a compressed file must have exactly one band,
            // with green and blue disabled.
            if (imageHeader.numBands != 1)
                throw new RuntimeImgException
                    ("Too many channels in compressed RPIX image",
                     705);
            else if ((decodeParam.greenChannel != RPIXDecodeParam.BAND_DISABLE) ||
                     (decodeParam.blueChannel != RPIXDecodeParam.BAND_DISABLE))
                throw new RuntimeImgException
                    ("Unsupported channel assignment in compressed RPIX image",
                     705);
        }

        // Build a SampleModel and a ColorModel; the whole image is one tile.
        this.tileWidth = this.width;
        this.tileHeight = this.height;
        this.minX = 0;
        this.minY = 0;

        if ((COMPRESSION_FAX3 == imageHeader.compType) ||
            (COMPRESSION_FAX4 == imageHeader.compType))
        {
            /* This is CCITT: one bit per pixel, with a two-entry gray
             * index color model.
             */
            numOutBands = 1;
            // One bit per pixel packed into bytes, so each row is padded to whole bytes: a width
            // of 10 uses 2 bytes per row.
            this.sampleModel = new MultiPixelPackedSampleModel
                (DataBuffer.TYPE_BYTE, this.width, this.height, 1);
            this.colorModel = ImageCodec.createGrayIndexColorModel
                (this.sampleModel, false);
        }
        else
        {
            /* Non-CCITT: either 3 bands for RGB or one for grayscale.
             * Either way, the ColorModel will declare 8 bits per
             * component in the ColorSpace.
             */
            if ((RPIXDecodeParam.BAND_DISABLE != decodeParam.greenChannel) && (RPIXDecodeParam.BAND_DISABLE != decodeParam.blueChannel))
            {
                this.colorModel = new ComponentColorModel
                    (ColorSpace.getInstance(ColorSpace.CS_sRGB),
                     new int[] {8, 8, 8}, false, false, Transparency.OPAQUE,
                     DataBuffer.TYPE_BYTE);

                bandOffsets = new int[3];
                bankIndices = null;
                switch (imageHeader.interleave)
                {
                case INTERLEAVE_BIP:

                    // This is embedded band interleaving
                    /* It sure is nice that our implementation of Raster
                     * can handle unsigned, normalized components that
                     * are stored in byte pixels.
                     */
                    pixelStride = imageHeader.numBands;
                    // A file row holds every band of every pixel: a width of 100 with 4 bands
                    // gives 400 bytes per row.
                    scanlineStride = this.width * imageHeader.numBands;
                    numOutBands = imageHeader.numBands;

                    // Offsets depend on if we want to rearrange bands
                    bandOffsets[0] = decodeParam.redChannel - 1;
                    bandOffsets[1] = decodeParam.greenChannel - 1;
                    bandOffsets[2] = decodeParam.blueChannel - 1;
                    this.sampleModel = new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_BYTE, this.width, this.height,
                         pixelStride, scanlineStride, bandOffsets);
                    break;
                case INTERLEAVE_BIL:

                    // This is line-interleaving
                    pixelStride = 1;
                    scanlineStride = this.width * imageHeader.numBands;
                    numOutBands = imageHeader.numBands;

                    // A BIL row stores each band as a run of width bytes. With width 100 and 3
                    // bands, green = 2 starts at offset 100 within a 300-byte scanline.
                    bandOffsets[0] = (decodeParam.redChannel - 1) * this.width;
                    bandOffsets[1] = (decodeParam.greenChannel - 1) * this.width;
                    bandOffsets[2] = (decodeParam.blueChannel - 1) * this.width;

                    this.sampleModel = new ComponentSampleModel
                        (DataBuffer.TYPE_BYTE, this.width, this.height,
                         pixelStride, scanlineStride, bandOffsets);
                    break;
                case INTERLEAVE_BSQ:

                    // This is a banded interleaving scheme
                    pixelStride = 1;
                    scanlineStride = this.width;
                    numOutBands = imageHeader.numBands;

                    // Each BSQ band sits in its own bank starting at 0, so the bank index alone
                    // selects the channel.
                    bandOffsets[0] = bandOffsets[1] = bandOffsets[2] = 0;
                    // bankIndices are offsets into the DataBufferByte's Bank array
                    bankIndices = new int[3];
                    bankIndices[0] = decodeParam.redChannel - 1;
                    bankIndices[1] = decodeParam.greenChannel - 1;
                    bankIndices[2] = decodeParam.blueChannel - 1;

                    /* BandedSampleModel is picky about how these are specified.
                     * We also have to worry about the trick we play of lying
                     * when the decode parameter says to truncate the banks.
                     * On input, we'll use the *inBankIndices* and on output
                     * from readBSQStream, we'll use the normal *bankIndices*.
                     */
                    if (true == decodeParam.truncateBands)
                    {
                        // Truncation keeps only the three displayed bands, so the buffer gets
                        // three banks instead of numBands.
                        numOutBands = 3;
                        // inBankIndices must copy the file band positions before bankIndices is
                        // overwritten with 0, 1, 2. Those copies are what readBSQStream seeks by,
                        // while the sample model only sees the three banks actually filled.
                        inBankIndices = new int[3];
                        inBankIndices[0] = bankIndices[0];
                        inBankIndices[1] = bankIndices[1];
                        inBankIndices[2] = bankIndices[2];
                        bankIndices[0] = 0;
                        bankIndices[1] = 1;
                        bankIndices[2] = 2;
                    }
                    
                    // I can use the BandedSampleModel constructor here.
                    this.sampleModel = new BandedSampleModel
                        (DataBuffer.TYPE_BYTE, this.width, this.height, scanlineStride,
                         bankIndices, bandOffsets);
                    break;
                }
            }
            // This is single band grayscale
            else if ((RPIXDecodeParam.BAND_DISABLE == decodeParam.greenChannel) && (RPIXDecodeParam.BAND_DISABLE == decodeParam.blueChannel))
            {
                this.colorModel = new ComponentColorModel
                    (ColorSpace.getInstance(ColorSpace.CS_GRAY),
                     new int[] {8}, false, false, Transparency.OPAQUE,
                     DataBuffer.TYPE_BYTE);

                bandOffsets = new int[1];
                switch (imageHeader.interleave)
                {
                case INTERLEAVE_BIP:

                    // This is embedded band interleaving
                    pixelStride = imageHeader.numBands;
                    scanlineStride = this.width * imageHeader.numBands;
                    numOutBands = imageHeader.numBands;

                    // Offsets depend on if we want to rearrange bands
                    bandOffsets[0] = decodeParam.redChannel - 1;
                    this.sampleModel = new PixelInterleavedSampleModel
                        (DataBuffer.TYPE_BYTE, this.width, this.height,
                         pixelStride, scanlineStride, bandOffsets);
                    break;
                case INTERLEAVE_BIL:

                    // This is line-interleaving
                    pixelStride = 1;
                    scanlineStride = this.width * imageHeader.numBands;
                    numOutBands = imageHeader.numBands;

                    bandOffsets[0] = (decodeParam.redChannel - 1) * this.width;

                    // I could also use a PixelInterleavedSampleModel here as well.
                    this.sampleModel = new ComponentSampleModel
                        (DataBuffer.TYPE_BYTE, this.width, this.height,
                         pixelStride, scanlineStride, bandOffsets);
                    break;
                case INTERLEAVE_BSQ:
 
                    // This is a banded interleave scheme
                    pixelStride = 1;
                    scanlineStride = this.width;
                    numOutBands = imageHeader.numBands;

                    bandOffsets[0] = 0;
                    // bankIndices are offsets into the DataBufferByte's Bank array
                    bankIndices = new int[1];
                    bankIndices[0] = decodeParam.redChannel - 1;

                    /* BandedSampleModel is picky about how these are specified.
                     * We also have to worry about the trick we play of lying
                     * when the decode parameter says to truncate the banks.
                     * On input, we'll use the *inBankIndices* and on output
                     * from readBSQStream, we'll use the normal *bankIndices*.
                     */
                    if (true == decodeParam.truncateBands)
                    {
                        // As in the RGB case, a single bank is kept and inBankIndices records
                        // which file band fills it.
                        numOutBands = 1;
                        inBankIndices = new int[] { bankIndices[0] };
                        bankIndices[0] = 0;
                    }

                    // I can use the BandedSampleModel constructor here.
                    this.sampleModel = new BandedSampleModel
                        (DataBuffer.TYPE_BYTE, this.width, this.height, scanlineStride,
                         bankIndices, bandOffsets);
                    break;
                }
            }
            else
            {
                throw new RuntimeImgException(
                    "Either 1 or 3 bands must be defined for representation",
                    705);
            }
        }
    }

    /**
     * Return the requested tile.
     * <p>
     * If given an illegal tile number, will throw an IllegalArgumentException.
     * The legal tile numbers are just 0, since we only have one tile here,
     * and it covers the entire file.
     *
     * @param   tileX The tile column index.
     * @param   tileY The tile row index.
     * @return  The full-image data, as a Raster.
     */
    public Raster getTile (int tileX, int tileY)
    {
        // The whole image is one tile, so only (0, 0) exists.
        if ((tileX != 0) || (tileY != 0))
        {
            throw new IllegalArgumentException
                ("Illegal tile requested from an RPIXImage.");
        }

        debugPrinter.print("Requested tile " + tileX + ", " + tileY);

        /* If we already have the tile, don't go reading the stream again.
         * For CCITT, this would cause us to get in a situation where we're
         * decoding the stream with FaxDecoder and result will be all
         * messed up because after the first call, we'd be at EOF.
         */
        if (null != theTile) return theTile;

        // The location of this tile in the image: tile(0, 0) is at (0, 0).
        Point place = new Point(tileXToX(tileX), tileYToY(tileY));
        if ((imageHeader.compType == COMPRESSION_FAX3) ||
            (imageHeader.compType == COMPRESSION_FAX4))
        {
            // The bit-packed sample model was set up in the constructor.
            theTile = Raster.createWritableRaster(sampleModel, place);
        }
        else
        {
            /* This is where we worry about how to structure the memory.
             * I have a pixel stride, scanline stride, and an array of
             * band offsets from the constructor.
             */
            if (INTERLEAVE_BSQ == imageHeader.interleave)
            {
                /* One bank for each band read, in file order; the
                 * BandedSampleModel's bankIndices pick the channels.
                 */
                theTile = RasterFactory.createWritableRaster(sampleModel,
                                new java.awt.image.DataBufferByte(
                                    this.width * this.height, numOutBands),
                                place);
            }
            else
            {
                /* The Raster keeps the data in the sample order it
                 * has in the file.
                 */
                if (INTERLEAVE_BIL == imageHeader.interleave)
                    theTile = RasterFactory.createWritableRaster(sampleModel,
                                new java.awt.image.DataBufferByte(
                                    this.width * this.height * numOutBands),
                                place);
                else
                    theTile = RasterFactory.createInterleavedRaster
                    (new java.awt.image.DataBufferByte
                     (this.width * this.height * numOutBands),
                     this.width, this.height,
                     this.scanlineStride, this.pixelStride,
                     this.bandOffsets, place);
            }
        }
        /* theTile contains an empty Raster.  We will set up its
         * DataBuffer through casting it to a DataBufferByte and
         * calling getData().
         */
        try
        {
            if ((imageHeader.compType == COMPRESSION_FAX3) ||
                (imageHeader.compType == COMPRESSION_FAX4))
            {
                readFaxStream(theTile);
            }
            else
            {
                switch (imageHeader.interleave)
                {
                case INTERLEAVE_BIP:
                    readBIPStream(theTile);
                    break;
                case INTERLEAVE_BIL:
                    readBILStream(theTile);
                    break;
                case INTERLEAVE_BSQ:
                    readBSQStream(theTile);
                    break;
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeImgException("Couldn't read RPIX pixel data",
                705);
        }

        return theTile;
    }

    /**
     * Read a CCITT G3 or G4 data stream -- always compressed.
     */
    private void readFaxStream(WritableRaster theTile)
        throws IOException
    {
        // We'll set this up through an object we trust.  I even
        // already have the stream left positioned at the start of the data.
        byte[] fakeArray = ((java.awt.image.DataBufferByte)
           (theTile.getDataBuffer())).getData();
        FaxDecoder decoder = new FaxDecoder(1, width);

        // The compressed data must fit in a single byte array.
        long fakeArrayLength = ImgUtils.seekableStreamLength(input) -
            imageHeader.hdrLength;
        if (fakeArrayLength > Integer.MAX_VALUE)
            throw new RuntimeImgException
                ("Too much CCITT data in RPIX image",
                 705);

        // The stream should be positioned after a file header and/or user
        // information, where the data begins.
        byte[] cdata = new byte[(int)fakeArrayLength];
        // readFully fails if the stream ends before the computed length has been read.
        input.readFully(cdata);

        /* Decode and store the tile.
         * Samples are reversed only for uncompressed files.
         */
        if (imageHeader.compType == COMPRESSION_FAX3)
            decoder.decode2D(fakeArray, cdata, 0, height);
        else
            decoder.decodeT6(fakeArray, cdata, 0, height);
    }

    /**
     * Read a stream of BIP data and store it in theTile.
     *
     * @param theTile The tile to start writing data into.
     * @exception IOException If there was an I/O error getting data
     *            from the stream.
     */
    private void readBIPStream(WritableRaster theTile)
        throws IOException
    {
        // We'll set this up through an object we trust.
        byte[] fakeArray = ((java.awt.image.DataBufferByte)
           (theTile.getDataBuffer())).getData();

        /* Messing around with stream and band and pixel offsets is
         * better than allocating more space and then needing to
         * do a copy before storing.
         */
        byte[] cdata;
        int byteOffset;

        if (SCANLINE_ORDER_INVERSE == imageHeader.scanlineOrder)
        {
            /* We have to read one row at a time and store the rows
             * from the bottom of the raster up.
             */
            cdata = new byte[width * numOutBands];
            // Start at end of output raster
            byteOffset = width * numOutBands * (height - 1);
            for (int i=0; i < height; i++)
            {
                input.readFully(cdata);
                if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder)
                    reverseBIPScanline(cdata, 0, cdata.length, pixelStride);
                System.arraycopy(cdata, 0, fakeArray,
                    byteOffset, (width * numOutBands));
                // Move up one output row for the next row read from the file.
                byteOffset -= (width * numOutBands);
            }
        }
        else
        {
            // Read the whole thing in 1 blow, then reverse it.
            // I'm not worrying about truncation yet.
            input.readFully(fakeArray);
            if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder)
            {
                for (int i=0; i < height; i++)
                   reverseBIPScanline
                       (fakeArray, i * width * numOutBands,
                        width * numOutBands, pixelStride);
            }
        }
    }

    /**
     * Read a stream of BIL data and store it in theTile.
     *
     * @param theTile The tile to start writing data into.
     * @exception IOException If there was an I/O error getting data
     *            from the stream.
     */
    private void readBILStream(WritableRaster theTile)
        throws IOException
    {
        // We'll set this up through an object we trust.
        byte[] fakeArray = ((java.awt.image.DataBufferByte)
           (theTile.getDataBuffer())).getData();

        /* Messing around with stream and band and pixel offsets is
         * better than allocating more space and then needing to
         * do a copy before storing.
         */
        byte[] cdata;
        int byteOffset, band;

        if (SCANLINE_ORDER_INVERSE == imageHeader.scanlineOrder)
        {
            /* We have to read one row (all its bands) at a time and store
             * the rows from the bottom of the raster up.
             */
            cdata = new byte[width * numOutBands];
            // Start at end of output raster
            byteOffset = width * numOutBands * (height - 1);
            for (int i=0; i < height; i++)
            {
                input.readFully(cdata);
                if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder)
                {
                    // Each band's row segment is reversed on its own. Reversing the whole of cdata
                    // would also reverse the order of the bands within the row.
                    for (band=0; band < numOutBands; band++)
                        reverseUnitScanline
                            (cdata, band * width, width);
                }
                System.arraycopy(cdata, 0, fakeArray,
                    byteOffset, (width * numOutBands));
                byteOffset -= (width * numOutBands);
            }
        }
        else
        {
            // Read the whole thing in 1 blow -- no truncation and itty bitty memory
            input.readFully(fakeArray);
            // It does cover one band after another, so if I do the entire Raster as a unit...
            if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder)
            {
                // In BIL every file row is numBands band rows of width bytes laid end to end. The
                // buffer is therefore height * numOutBands unit rows, and each of them is reversed
                // in place.
                for (int i=0; i < height * numOutBands; ++i)
                   reverseUnitScanline
                       (fakeArray, i * width, width);
            }
        }
    }

    /**
     * Read a stream of BSQ data and store it in theTile.
     *
     * @param theTile The tile to start writing data into.
     * @exception IOException If there was an I/O error getting data
     *            from the stream.
     */
    private void readBSQStream(WritableRaster theTile)
        throws IOException
    {
        // We need access to the various bands.
        java.awt.image.DataBufferByte dbytes = (java.awt.image.DataBufferByte)
           (theTile.getDataBuffer());
        byte[] bandArray = null;

        if (SCANLINE_ORDER_INVERSE == imageHeader.scanlineOrder)
        {
            // Read one row of a band at a time.
            byte[] cdata = new byte[width];

            // Offset to the current row
            int byteOffset;

            // Start at the last row
            byteOffset = width * (height - 1);

            // increment
            int roffset = -width;

            for (int band=0; band < numOutBands; band++)
            {
                bandArray = dbytes.getData(band);

                // When bands are truncated, seek to the start of the
                // source band in the stream.
                if (true == decodeParam.truncateBands)
                    input.seek(imageHeader.hdrLength +
                        (width * height * inBankIndices[band]));

                // Reset the row offset.
                byteOffset = width * (height - 1);

                for (int i=0; i < height; i++)
                {
                    input.readFully(cdata);
                    if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder)
                        reverseUnitScanline(cdata, 0, cdata.length);
                    System.arraycopy(cdata, 0, bandArray,
                        byteOffset, width);
                    byteOffset += roffset;
                }
            }
        }
        else
        {
            // Read the whole thing in 1 band at a time.
            for (int band=0; band < numOutBands; band++)
            {
                bandArray = dbytes.getData(band);
                // If we've got to skip to a band to continue,
                if (true == decodeParam.truncateBands)
                    input.seek(imageHeader.hdrLength +
                        (width * height * inBankIndices[band]));
                // Each bank is width * height bytes, so this reads one complete band.
                input.readFully(bandArray);
                if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder)
                {
                    for (int i = 0; i < height; i++)
                        reverseUnitScanline(bandArray, i * width, width);
                }
            }
        }
    }

    /** A private utility to reverse the pixel order within a scanline band.
     *
     */
    private void reverseUnitScanline
        (byte[] buf, int offset, int length)
    {
        /* Since this is a straight unit swapping,
         * I won't do any NULL checks.
         */
        byte temp;

        // We swap elements 1 and N, 2 and N - 1, 3 and N - 2, ...
        int mid_end = offset + (length/2);
        // For length 5, mid_end is offset + 2: element 0 swaps with 4 and 1 with 3, and 2 stays
        // put. Length 0 or 1 does nothing.
        int last_end = offset + length - 1;
        for (int j=offset; j < mid_end; j++) 
        {
           temp = buf[j];
           buf[j] = buf[last_end];
           buf[last_end--] = temp;
        }
    }

    /** A private utility to reverse the pixel order within a BIP
     * band and scanline.
     *
     */
    private void reverseBIPScanline
        (byte[] buf, int offset, int length, int pixelStride)
    {

        /* Since this is a swapping,
         * I won't do any NULL checks.
         */
        byte temp;

        // We swap whole pixels: the first with the last, the second with
        // the next to last, and so on.
        int offset_by_N = offset + (length / pixelStride / 2) * pixelStride;
        // For example, with length 12 and pixelStride 3 there are 4 pixels. offset_by_N is offset
        // + 6, pixel 0 swaps with pixel 3 and pixel 1 with pixel 2. With an odd pixel count the
        // middle pixel is not moved.
        int last = offset + length - pixelStride;
        for (int j=offset; j < offset_by_N; j += pixelStride)
        {
           for (int i=0; i < pixelStride; i++)
           {
            temp = buf[j + i];
            buf[j + i] = buf[last + i];
            buf[last + i] = temp;
           }
           last -= pixelStride;
        }
    }
}
