/*
 * Compresses TIFF image data as JPEG tiles by passing each tile buffer to a JPEG encoder that
 * writes straight to the output stream. The output stream must be a SeekableOutputStream.
 * setupCompress checks the color model and builds one JPEGParam sized to the tile. Each compress
 * call reuses that JPEGParam, and updateDirectory writes its tables into the directory.
 * setupCompress must run before compress or updateDirectory, since both use jpegParam without a
 * null check.
 */
package oracle.ord.media.jai.codec;

import java.awt.color.ColorSpace;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.codec.jpeg.ImageFormatException;
import oracle.ord.media.codec.jpeg.JPEGHeader;
import oracle.ord.media.codec.jpeg.JPEGImageEncoderImpl;
import oracle.ord.media.codec.jpeg.JPEGParam;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * TIFFJPEGCompressor
 * 
 * This class uses JPEGImageEncoderImpl to encode tiles into JPEG streams.
 * 
 */
public class TIFFJPEGCompressor extends TIFFCompressorImpl
{

    public TIFFJPEGCompressor(OutputStream os, TIFFEncodeParam param)
    {
        super(os,param);
        // A non-seekable stream fails here with code 719, before any encoder exists.
        if(!(os instanceof SeekableOutputStream))
        {
			throw new RuntimeImgException(
					"Output Stream should be Seekable",
					719);        	
        }
        jpegEncoder = new JPEGImageEncoderImpl(os);
    }

    /**
     * Returns the compression type.
     */
    public int compressionType()
    {
        return 7;
    }

    /**
     * Return true if image to be encoded is tiled.
     */
    boolean isTiled()
    {
        return true;
    }

    int getTileWidth()
    {
    	// The size is computed on the first call from numBands and then cached. One band gives
    	// 128, three or more give 64, and two bands also fall through to 64.
    	if(jpegTileWidth == 0)
    	{
    		if(numBands >=3)
    			jpegTileWidth = 64;
    		else if(numBands == 1)
    			jpegTileWidth = 128;
    		else
    			jpegTileWidth = 64;
    	}	
        return jpegTileWidth;    
    }

    int getTileHeight()
    {
    	if(jpegTileHeight == 0)
    	{
    		if(numBands >=3)
    			jpegTileHeight = 64;
    		else if(numBands == 1)
    			jpegTileHeight = 128;
    		else
    			jpegTileHeight = 64;
    	}	
    	return jpegTileHeight;
    }

    void setupCompress()
    {

        // Palette models are refused even when their color space is RGB, so this check must come
        // before the color space test.
        if (colorModel instanceof IndexColorModel)
        {
            throw new RuntimeImgException("JPEG Compression cannot handle RGB image with look up table",
                                          720);

        }

        // Only the color space type is tested, so an RGB model with an alpha band still passes.
        if(colorModel.getColorSpace().getType() != ColorSpace.TYPE_GRAY
        		       && colorModel.getColorSpace().getType() 
        		          != ColorSpace.TYPE_RGB) 
        {
            throw new RuntimeImgException("JPEG Compression can only handle image in ColorSpace TYPE_GRAY, TYPE_RGB and TYPE_RGBA",
                    720);
        }
        int nColor = JPEGParam.getDefaultColorId(colorModel);
        
        jpegParam = new JPEGParam(nColor,numBands);
        // The JPEG frame size equals the tile size, so every tile is encoded as a full tile-sized
        // image.
        jpegParam.setHeight(getTileHeight());
        jpegParam.setWidth(getTileWidth());
        jpegParam.setQuality(param.getCompressionQuality(), true);
        // Tables are flagged invalid here and are set valid only in updateDirectory.
        jpegParam.setTableInfoValid(false);
        
    }

    long compress(byte[] b) throws IOException
    {
    	long off = 0;
    	int bytesWritten = 0;

    	try
    	{
    		// The offset is always 0, so the encoder reads the buffer from its start. The returned
    		// byte count becomes the result.
    		bytesWritten = ((JPEGImageEncoderImpl)jpegEncoder).writeJPEGStream(jpegParam, 
    						           colorModel, output, b, off, 0);
    	
    	}
    	catch(ImageFormatException e)
    	{
			// Only format errors become RuntimeImgException with code 710; an IOException
			// propagates unchanged.
			throw new RuntimeImgException("Write TIFF/JPEG Tile failed",
					710);        		    		
    	}

    	return(bytesWritten);    	
    }

    /*
     * Adds the JPEG tables as the JPEGTables field (tag 347) of the directory.
     */
    void updateDirectory()
    {
    	
    	// These flags stay changed on the shared jpegParam, so any compress call after this sees
    	// them too.
    	jpegParam.setTableInfoValid(true);
    	jpegParam.setImageInfoValid(false);
    	JPEGHeader hdr = new JPEGHeader();
    	
    	byte tableData[] = null;
    	try
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();    	
    		hdr.writeTables(jpegParam, baos);
    		tableData = baos.toByteArray(); 
    	}
		catch(IOException e)
		{
		    throw new RuntimeException(e.getMessage());
		}
    	
        // The table bytes are stored as UNDEFINED, with a count equal to their length.
        TIFFImageEncoder.PutField(directory, new TIFFField(347,TIFFField.TIFF_UNDEFINED, 
        		                                           tableData.length, tableData));	
        
    }
    
    /*
     * JPEG encoder, its parameters and the tile size used for each tile.
     */
    oracle.ord.media.codec.jpeg.JPEGImageEncoder jpegEncoder = null;
    JPEGParam jpegParam = null;
    /**
     * Zero means the tile size has not been computed yet.
     */
    int jpegTileWidth = 0;
    int jpegTileHeight = 0;

}
