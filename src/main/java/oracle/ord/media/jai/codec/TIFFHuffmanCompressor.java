/*
 * Huffman-encodes 1-bit images whose color model is a two-entry palette. setupCompress checks the
 * image, decides which palette index is black, and builds a HuffmanEncoder sized to the tile
 * width. compress then passes each buffer to that encoder and returns the encoder's result.
 * setupCompress must run before compress, because encoder starts as null and is only created
 * there.
 */
package oracle.ord.media.jai.codec;

import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.HuffmanEncoder;
import oracle.ord.media.img.RuntimeImgException;

/**
 * TIFFHuffmanCompressor
 * 
 * This class extends TIFFCompressorImpl and overrides all relevant functions with
 * appropriate implementation to handle Huffman Compression.
 * 
 */
public class TIFFHuffmanCompressor extends TIFFCompressorImpl
{

    /**
     * Undefined TIFF image Type
     */
    static final int      TIFF_UNKNOWN            = -1;

    /**
     * TIFF image Type with 0=white.
     */
    static final int      TIFF_BILEVEL_WHITE_IS_ZERO = 0;

    /**
     * TIFF image Type with 0=black.
     */
    static final int      TIFF_BILEVEL_BLACK_IS_ZERO= 1;



  
    /**
     * Creates a Huffman compressor writing to the given stream.
     */
    public TIFFHuffmanCompressor(OutputStream stream, TIFFEncodeParam param)
    {
        super(stream,param);
        // imageType stays TIFF_UNKNOWN until setupCompress classifies the palette order.
        imageType = TIFF_UNKNOWN;
    }

    /**
     * Returns the compression type.
     */
    public int compressionType()
    {
        // 2 is the TIFF compression code that TIFFImageEncoder maps to this class.
        return 2;
    }

    /**
     * Return true if image to be encoded is tiled.
     */
    boolean isTiled()
    {
        return param.getWriteTiled();
    }
    /**
     * Returns tileWidth.
     */
    int getTileWidth()
    {
        // Untiled images are encoded at the full image width, so the encoder's line width equals
        // width.
        return
            isTiled() ? (super.getTileWidth()) : width;
    }

    /**
     * Returns tile height.
     */
    int getTileHeight()
    {
      return(super.getTileHeight());
    }

    void setupCompress()
    {

        // Requires a 1-bit sample and an IndexColorModel with exactly two entries. The ||
        // short-circuits before the cast, so a non-indexed model throws here instead of failing on
        // the cast.
        if ((!(colorModel instanceof IndexColorModel)) || (sampleSize[0] != 1)
                || ((IndexColorModel) colorModel).getMapSize() != 2)
        {
            throw new RuntimeImgException("Only 1 bit images may be Huffman encoded",
                                          720);

        }

        IndexColorModel icm = (IndexColorModel)colorModel;

        byte reds[] = new byte[2];
        icm.getReds(reds);

        byte greens[] = new byte[2];
        icm.getGreens(greens);

        byte blues[] = new byte[2];
        icm.getBlues(blues);

        // Entry 0 black and entry 1 white gives BLACK_IS_ZERO, and the reverse gives
        // WHITE_IS_ZERO. Any other pair, such as two greys, is rejected.
        if ((((reds[0] & 0xff) == 0x00) && ((reds[1] & 0xff) == 0xff))
                && (((greens[0] & 0xff) == 0x00) && ((greens[1] & 0xff) == 0xff))
                && (((blues[0] & 0xff) == 0x00) && ((blues[1] & 0xff) == 0xff)))
        {
            imageType = TIFF_BILEVEL_BLACK_IS_ZERO;
        }
        else if ((((reds[0] & 0xff) == 0xff) && ((reds[1] & 0xff) == 0x00))
                && (((greens[0] & 0xff) == 0xff) && ((greens[1] & 0xff) == 0x00))
                && (((blues[0] & 0xff) == 0xff) && ((blues[1] & 0xff) == 0x00)))
        {
            imageType = TIFF_BILEVEL_WHITE_IS_ZERO;
        }
        else
        {
            throw new RuntimeImgException("Only monochrome data may be Huffman encoded",
                                          720);
        }
        // The encoder width comes from getTileWidth(), so tiled output compresses tile-wide rows.
        encoder = createEncoder(output,getTileWidth());
    }

    HuffmanEncoder createEncoder(OutputStream os,int width)
    {
        return new HuffmanEncoder(os,width);
    }

    long compress(byte[] b) throws IOException
    {
        return encoder.compress(b);
    }


    private int imageType;
    HuffmanEncoder encoder = null;

}
