package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.img.RuntimeImgException;

// **********************************************************
// ***** Class declaration **********************************
// **********************************************************
class GIFImage extends PlanarImage
{
  // *****************************************************
  // ***** Protected fields and constants ****************
  // *****************************************************

  // The characters 'G', 'I', 'F', '8'
  protected final char[] MAGIC_ID = new char[] { 'G', 'I', 'F', '8' };

  // The version codes
  protected final int GIF_87A = 1;
  protected final int GIF_89A = 2;

  // GIF block codes
  protected final int GIF_EXT_CODE     = 0x21;
  protected final int GIF_IMG_CODE     = 0x2C;
  protected final int GIF_END_CODE     = 0x3B;
  protected final int GIF_GRFCTRL_EXT  = 0xF9;
  protected final int GIF_COMMENT_EXT  = 0xFE;

  // The input stream and decode parameters
  protected SeekableStream   input;
  protected GIFFileHeader    fileHeader;
  protected GIFDecodeParam   decodeParam;

  // ***********************************************************
  // ***** Class GIFFileHeader *********************************
  // ***********************************************************

  protected class GIFFileHeader
  {
    int version        = 0;
    int globalWidth    = 0;
    int globalHeight   = 0;
    boolean globalCTExists = false;
    int     globalCTSize   = 0;
    boolean globalCTSorted = false;
    int     bitsPerPixel   = 0;
    int backgroundColorIndex  = 0;
    int aspectRatioNumerator  = 0;
    IndexColorModel globalColorTable = null;

    protected void readFromStream(SeekableStream stream)
    {
      try
      {
        // If the magic id doesn't match what it's supposed to be, we
        // have to punt.
        for(int i = 0; i < MAGIC_ID.length; i++)
          if(stream.read() != MAGIC_ID[i])
            throw new RuntimeImgException("Invalid magic value for GIF image",
                                    705);
    
        // Check the file's version
        char nextChar1 = (char)stream.read();
        char nextChar2 = (char)stream.read();
        // Only "GIF87a" and "GIF89a" headers are accepted.
        if(nextChar1 == '7' && nextChar2 == 'a')
          version = GIF_87A;
        else if(nextChar1 == '9' && nextChar2 == 'a')
          version = GIF_89A;
        else
          throw new
            RuntimeImgException("Unsupported GIF version",
                                705);
    
        // Read the width and height, and check to see that they're
        // all greater than zero.
        globalWidth = stream.readUnsignedShortLE();
        globalHeight = stream.readUnsignedShortLE();
        if(globalWidth < 1 || globalHeight < 1)
          throw new RuntimeImgException("GIF Image has invalid dimensions",
                                  705);
    
        // Now the flags followed by the background color index
        int gctFlags = stream.readUnsignedByte();

        // Is a global color table present?
        globalCTExists = ((((gctFlags >> 7) & 0x01) == 1) ?
                          true : false);
        // Example: flags 0xF7 mean a global table is present, its size is 2 << 7 = 256, and
        // bitsPerPixel is 7 + 1 = 8. Without a global table, bits 4 to 6 set bitsPerPixel instead.
        if(globalCTExists)
        {
          // Yes, get it's size
          globalCTSize = 2 << (gctFlags & 0x07);
          
          // Are the colors sorted by importance?
          globalCTSorted = ((((gctFlags >> 3) & 0x01) == 1) ?
                            true : false);
        }

	// How man bits per pixel does the image have?
	bitsPerPixel = ((globalCTExists ? gctFlags : gctFlags >> 4) & 0x07) + 1;
    
        // Get the background color index
        backgroundColorIndex = stream.readUnsignedByte();
    
        // Get the aspect ratio numerator
        aspectRatioNumerator = stream.readUnsignedByte();
             
        // Now, read in the global color table if one is present
        if(globalCTExists)
        {
          // Get the color table arrays and read in the actual palette 
          // entries
          byte[] rColorTable = new byte[globalCTSize];
          byte[] gColorTable = new byte[globalCTSize];
          byte[] bColorTable = new byte[globalCTSize];

          byte[] bgrByteArray = new byte[globalCTSize * 3];
          stream.readFully(bgrByteArray);

          // Parse the byte array into its various components
          for(int i = 0; i < globalCTSize; i++)
          {
            // Palette entries are stored as red, green, blue triples.
            rColorTable[i] = bgrByteArray[i * 3];
            gColorTable[i] = bgrByteArray[i * 3 + 1];
            bColorTable[i] = bgrByteArray[i * 3 + 2];
          }

          // Finally, create the global color model for
          // this image.
          globalColorTable =
            new IndexColorModel(bitsPerPixel, globalCTSize,
                                rColorTable, gColorTable, bColorTable);
        }
        else
        {
          // Create a black-and-white color model for this image
          int numEntries = 1 << bitsPerPixel;
          // Without a global table, the model maps index 0 to black and every other index to
          // white. With flags 0x70 that gives 256 entries.
          byte[] rColorTable = new byte[numEntries];
          byte[] gColorTable = new byte[numEntries];
          byte[] bColorTable = new byte[numEntries];
          bColorTable[0] = gColorTable[0] = rColorTable[0] = 0;
          for(int i = 1; i < numEntries; i++)
            bColorTable[i] = gColorTable[i] = rColorTable[i] = (byte)(255);
     
          // Finally, create the global color model for
          // this image.
          globalColorTable =
              new IndexColorModel(bitsPerPixel, numEntries,
                                  rColorTable, gColorTable, bColorTable);
        }
      }
      catch (Exception e) 
      { 
        // Every failure, including RuntimeImgException, is rewrapped as a RuntimeException
        // carrying only the message.
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  // ********************************************************
  // ******** Private instance variables ********************
  // ********************************************************

  // The tile where we'll actually store the image
  private WritableRaster theTile = null;


  // Image info variables
  int transparentColor = -1;
  int localLeft        = 0;
  int localTop         = 0;
  int localWidth       = 0;
  int localHeight      = 0;
  boolean isInterlaced = false;

  // LZW variables
  int    initialCodeSize = 0;
  int    clearCode       = 0;
  int    endCode         = 0;
  int    nextFreeCode    = 0;
  int    codeSize        = 0;
  byte[] lzwByteDict     = null;
  int[]  lzwParentDict   = null;

  // Output stream variables
  int    bufOffset = 0;
  int    xPos      = 0;
  int    yPos      = 0;
  int    yIncr     = 0;
  int    pass      = 0;
  byte[] pixelStack = null;

  // Bit stream variables
  byte[] bitStore    = null;
  int    bitStoreOff = 0;
  int    bitOffset   = 0;
  int    bitsLeft    = 0;

  // **********************************************
  // Arrays that might need to be calculated at runtime,
  // but I'm sticking with hand constructed tables
  int[] maskFromCodeSize = { 0x00000000, 0x00000001, 0x00000003, 
		            	 0x00000007, 0x0000000F, 0x0000001F,
                                 0x0000003F, 0x0000007F, 0x000000FF,
 			         0x000001FF, 0x000003FF, 0x000007FF,
				 0x00000FFF };

  /**
   * Interlace passes: rows 0, 8, 16, ...; then 4, 12, ...; then 2, 6, ...; then 1, 3, ....
   */
  int[] incrFromPass = { 8, 8, 4 ,2 }; // An actual *interpass* increment
  int[] yposStartFromPass = { 0, 4, 2, 1 };
  int[] maxCode = { 0x00000000, 0x00000001, 0x00000003, 
		    0x00000007, 0x0000000F, 0x0000001F, 0x0000003F,
		    0x0000007F, 0x000000FF, 0x000001FF, 0x000003FF,
		    0x000007FF, 0x00000FFF };
  // *********************************************

  // ********************************************************
  // ********** Constructor *********************************
  // ********************************************************

  GIFImage(SeekableStream input, GIFDecodeParam param)
  {
    // First, read in the image's file header
    this.input = input;

    // Read in the file header
    fileHeader = new GIFFileHeader();
    fileHeader.readFromStream(this.input);

    // Set the decoding parameters
    if(param != null)
    {
      try
      {
        // The decoder keeps the object returned by clone, not the caller's object.
        decodeParam = (GIFDecodeParam)(param.clone());
      }
      catch (Exception e)
      {
        throw new RuntimeException(e.getMessage());
      }
    }
    else
      decodeParam = new GIFDecodeParam();

    // Next, some basic superclass housekeeping.
    // Copy over the image's dimensions
    this.width  = fileHeader.globalWidth;
    this.height = fileHeader.globalHeight;

    // Make the tile as big as the image.  Its coordinates will
    // really be at zero since the PlanarImage superclass's API
    // has no tile-offset methods other than minX and minY.
    this.tileWidth = this.width;
    this.tileHeight = this.height;
    this.minX = 0;
    // colorModel is set to the global table before parseDataStream runs, so a local table or
    // transparency found there replaces it.
    this.minY = 0;

    // The only colormodel available is the global one
    this.colorModel = fileHeader.globalColorTable;

    // Create a sample model for a single byte for each pixel
    this.sampleModel =
      RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                                                      this.width,
						      this.height, 1);

    // Last, parse the remainder of the GIF image's data stream
    parseDataStream();
  }

  // *****************************************************
  // ***** Required PlanarImage methods ******************
  // *****************************************************

  /** Returns the single tile, decoding the image on first request. */
  public Raster getTile(int tileX, int tileY)
  {
    // See if this is the one tile that we can get
    if(tileX != 0 || tileY != 0)
      throw new
        IllegalArgumentException("Illegal tile requested from an GIFImage.");

    // Great, we have one tile, and we need to strip-mine the image
    // from the input stream.

    // But, first see if we've cached it away for future use
    if(theTile != null)
      return theTile;

    // Create a WritableRaster for the whole thing
    DataBufferByte dataBuffer = new DataBufferByte(super.width * super.height);
    Point origin = new Point(0, 0);
    theTile = 
      RasterFactory.
                        createWritableRaster(super.sampleModel,
                                             (DataBuffer)dataBuffer,
                                             origin);

    // Initialize the data buffer's data with the background color index
    // only if the local image bounds isn't equal to the image's bounds.
    // In any event, if the background color index isn't zero, then we 
    // have to specifically initialize the data buffer's data with it.
    byte[] data = dataBuffer.getData();

    // A new DataBufferByte starts at zero, so filling is needed only when the local image leaves
    // screen area uncovered and the background index is not zero.
    if((localLeft != 0 ||
        localTop  != 0 ||
        localWidth < super.width ||
        localHeight < super.height) &&
       (fileHeader.backgroundColorIndex != 0))
    {
      for(int i = 0; i < data.length; i++)
        data[i] = (byte)(fileHeader.backgroundColorIndex);
    }
      
    // Decoding reads from the position left by parseDataStream. Nothing else may read input
    // between construction and the first getTile call.
    try 
    {
      // Now do the deed!
      lzwDecode(data);
    }
    catch (IOException e)
    {
      throw new RuntimeImgException("GIF stream terminated prematurely",
                              705);
    }

    return theTile;
  }

  // *****************************************************
  // ***** Miscellaneous private methods ****************
  // *****************************************************

  // Reads blocks up to and including the first image descriptor.
  private void parseDataStream()
  {
    int blockCode = 0;

    try
    {
      // Only blocks up to the first image descriptor are read, so only the first frame is decoded.
      // A graphics control extension must come before that descriptor for transparentColor to
      // apply. A trailer before any image is treated as a truncated stream. An unknown block code
      // escapes as a plain RuntimeException, not through the catch below.
      do
      {
        blockCode = input.read();
	switch(blockCode)
	{
        case -1:
          throw new IOException("couldn't read block code");
        case GIF_IMG_CODE:
          handleImageBlock();
          break;
	case GIF_EXT_CODE:
	  handleExtensionBlock();
	  break;
	case GIF_END_CODE:
	  throw new IOException("found GIF file term code");
        default:
          throw new RuntimeException("Unsupported GIF block code found");
	}
      } while(blockCode != GIF_IMG_CODE);
    }
    catch (IOException e) 
    {
      // If you got here, something was of the nose with the GIF stream.
      throw new RuntimeImgException("GIF stream terminated prematurely",
                              705);
    }
  }

  private void handleExtensionBlock() throws IOException
  {
    switch(input.read())
    {
    case -1:
      throw new IOException("couldn't read extension code");
    case GIF_GRFCTRL_EXT:
      handleGraphicsControlExt();
      break;
    default:
      // Skip any others for now
      skipBlockSequence();
      break;
    }
  }

  /**
   * The layout is block size (must be 4), flags, a two-byte delay, transparent index, and a zero
   * terminator. Bit 0 of the flags enables the transparent index, which is read unsigned.
   */
  private void handleGraphicsControlExt() throws IOException
  {
    // Attempt to read six bytes
    byte[] extBlock = new byte[6];
    try
    {
      input.readFully(extBlock);
    }
    catch (EOFException e)
    {
      throw new EOFException("couldn't read graphics extension block");
    }
    
    // For sanity, we should see if the first element is four.
    if(extBlock[0] != 4)
      throw new
        IOException("Invalid Graphics Control Extension block in GIF image");

    // If bit zero of the next entry is set, then there is
    // a transparent pixel, and the fifth byte in the 
    // block is it's value
    if((extBlock[1] & 0x01) == 1)
      transparentColor = ((int)extBlock[4]) & 0xff;

    // The next must be a zero---indicating the end of the extension
    if(extBlock[5] != 0x00)
      throw new IOException("Graphics Control Extension block terminated " +
                            "incorrectly in GIF image");
  }

  /**
   * Each sub-block starts with its length byte, and a zero length ends the sequence. A -1 from
   * read means end of stream.
   */
  private void skipBlockSequence() throws IOException
  {
    // Skip a bunch of sub-blocks.  The end of a sub-block
    // sequence is marked by a zero.
    int subBlockSize = input.read();
    while(subBlockSize > 0)
    {
      ((InputStream)input).skip(subBlockSize);
      subBlockSize = input.read();
    }

    if(subBlockSize == -1)
      throw new IOException("eof while skipping block");
  }

  private void handleImageBlock() throws IOException
  {
    // The next four entries are the image's position and size
    localLeft = input.readUnsignedShortLE();
    localTop  = input.readUnsignedShortLE();
    localWidth  = input.readUnsignedShortLE();
    localHeight = input.readUnsignedShortLE();

    // Get the image's flags
    int imgFlags = input.readUnsignedByte();
    if(imgFlags == -1)
      throw new IOException("eof while reading local image header");

    // What's the deal with the interlacing?
    isInterlaced = ((((imgFlags >> 6) & 0x01) == 1) ?
                     true : false);

    // Record the interlacing in the image's properties
    if(isInterlaced)
      setProperty("interlace_method", "Interlaced");

    // Is there a local color table?
    boolean lctExists = ((((imgFlags >> 7) & 0x01) == 1) ?
                          true : false);

    // Do we have a local color table?
    if(lctExists)
    {
      // Yes, read it in
      int lctSize = 2 << (imgFlags & 0x07);
      byte[] rColorTable = new byte[lctSize];
      byte[] gColorTable = new byte[lctSize];
      byte[] bColorTable = new byte[lctSize];
      byte[] rgbColorTable = new byte[lctSize * 3];
      try
      {
        input.readFully(rgbColorTable);
      }
      catch (EOFException e)
      {
        throw new EOFException("eof while reading local color table");
      }
      for(int i = 0; i < lctSize; i++)
      {
        rColorTable[i] = rgbColorTable[(3 * i)];
        gColorTable[i] = rgbColorTable[(3 * i) + 1];
        bColorTable[i] = rgbColorTable[(3 * i) + 2];
      }

      // Create a local IndexColorModel with these settings.
      if(transparentColor == -1)
        this.colorModel =
          new IndexColorModel(fileHeader.bitsPerPixel,
                              lctSize, rColorTable,
                              gColorTable, bColorTable);
      else
        this.colorModel =
          new IndexColorModel(fileHeader.bitsPerPixel,
                              lctSize, rColorTable, gColorTable,
                              bColorTable, transparentColor);
    }
    else if(transparentColor != -1)
    {
      // No, but there is a transparency setting for this image

      // First, get the global color table
      IndexColorModel globalColorTable = fileHeader.globalColorTable;
      // No local table is present, so the global palette is copied entry by entry into a new model
      // that adds the transparent index.
      byte[] rColorTable = new byte[globalColorTable.getMapSize()];
      byte[] gColorTable = new byte[globalColorTable.getMapSize()];
      byte[] bColorTable = new byte[globalColorTable.getMapSize()];

      // Get the color tables from the global color table
      globalColorTable.getReds(rColorTable);
      globalColorTable.getGreens(gColorTable);
      globalColorTable.getBlues(bColorTable);
	
      // Create a new IndexColorModel with these settings and the
      // transparency color that was established by the graphics
      // control extension block that preceded this block
      this.colorModel =
	new IndexColorModel(fileHeader.bitsPerPixel,
			    rColorTable.length, rColorTable, gColorTable,
			    bColorTable, transparentColor);
    }
    else
    {
      // No. Just use the global color model
      this.colorModel = fileHeader.globalColorTable;
    }

    // Last, get the LZW compression's initial code size
    initialCodeSize = input.read();
    // initialCodeSize sets the root alphabet size for lzwDecode. read returns -1 only at end of
    // stream.
    if(initialCodeSize == -1)
      throw new IOException("eof while reading root code size");
  }

  private void lzwDecode(byte[] data) throws IOException
  {
    initLZWDecoder();
    initBitStore();
    initOutputStream();

    int opcode = 0;
    int oldcode = 0;
    // Three cases per code: a clear code resets the dictionary, and the first code after it is
    // only output because there is no previous string to extend. A code already in the table is
    // output, then oldcode plus that code's first byte is added. Otherwise the code can only equal
    // nextFreeCode, since getCode rejects anything larger. That string is oldcode plus oldcode's
    // own first byte, so it is added first and then output as the newest entry.
    while((opcode = getCode()) != endCode)
    {
      // First, see if we need to clear the dictionary
      if(clearCode == opcode)
      {
        // Yes, so reinitialize the LZW Dictionary
        initLZWDictionary();
        
        // Get the next valid code
	while((opcode = getCode()) == clearCode);

	// The end code may directly follow the clear code.
        if(endCode == opcode)
          break;

	// Output this code!
	outputCodeString(data, opcode);
      }
      else if(codeInTable(opcode))
      {
	// Yes.  Output this code
	outputCodeString(data, opcode);

	// Last, add the concatenation of the last decoded
	// string and its first byte to the dictionary
	addStringToTable(oldcode, rootByte(opcode));
      }
      else
      {
	// No.  First, add the concatenation of the last decoded string
	// and its first byte to the dictionary.
	addStringToTable(oldcode, rootByte(oldcode));

	// Last, output this code!
	outputCodeString(data,  nextFreeCode - 1);
      }

      // Save the last opcode for posterity
      oldcode = opcode;
    }
  }

  /**
   * Example: initialCodeSize 8 gives clearCode 256, endCode 257, first free code 258, and 9-bit
   * codes. Codes below clearCode are single-byte roots, marked by parent -1.
   */
  private void initLZWDecoder()
  {
    // Initialize the constants.
    clearCode = 1 << initialCodeSize;
    endCode   = clearCode + 1;

    // Create the two dictionaries
    lzwByteDict = new byte[4096];
    lzwParentDict = new int[4096];

    // Initialize them as need be.  Set the LZW parent
    // for all the constituents to be -1 as a flag that
    // they are the only items in the string.
    for(int i = 0; i < clearCode; i++)
    {
      lzwByteDict[i]   = (byte)i;
      lzwParentDict[i] = -1;
    }

    // Last, initialize the rest of the values for
    // the dictionary.
    initLZWDictionary();
  }

  private void initLZWDictionary()
  {
    // clearCode and endCode take the two slots after the roots and never get strings.
    nextFreeCode = clearCode + 2;
    codeSize = initialCodeSize + 1;
  }

  private boolean codeInTable(int opcode)
  {
    // As per the GIF spec, the dictionary must *always* have
    // a field after the largest entry.
    if(opcode < nextFreeCode)
      return true;
    else
      return false;
  }

  private byte rootByte(int opcode)
  {
    // Parent chains always end at a root with parent -1, which is where the first byte is stored.
    while(lzwParentDict[opcode] >= 0)
      opcode = lzwParentDict[opcode];
    return lzwByteDict[opcode];
  }

  /**
   * Each entry stores one byte plus the code of its prefix. The width grows when the slot just
   * filled is the largest value of the current width. With initialCodeSize 2, codeSize starts at
   * 3, and filling slot 7 (maxCode[3]) makes the next code 4 bits wide. The width stops at 12
   * bits, which matches the 4096 slots.
   */
  private void addStringToTable(int oldcode, byte postfixByte)
  {
    // A full dictionary takes no more strings until the next
    // clear code (a deferred clear).
    if(nextFreeCode == lzwByteDict.length)
      return;

    // Add the concatenation of the last decoded string
    // with the post-fix byte to the dictionary.  Put the
    // concatenation in the byte dictionary and oldcode
    // in the corresponding slot of the of the parent 
    // dictionary
    lzwByteDict[nextFreeCode] = postfixByte;
    lzwParentDict[nextFreeCode] = oldcode;

    // Is it time to increase the code size?
    if(maxCode[codeSize] == nextFreeCode && codeSize < 12)
      codeSize++;

    // Increase the number of the next free code
    nextFreeCode++;
  }

  /**
   * 257 bytes hold a full 255-byte sub-block after up to two carried bytes.
   */
  private void initBitStore()
  {
    // Initialize the bit stream variables
    bitStore    = new byte[257];
    bitStoreOff = 0;
    bitOffset   = 0;
    bitsLeft    = 0;
  }

  /**
   * Codes are packed least significant bit first across sub-blocks. bitStoreOff and bitOffset mark
   * the next unread bit, and bitsLeft counts the bits after it. A zero-length sub-block ends the
   * data and is reported as endCode without the range check below.
   */
  private int getCode() throws IOException
  {
    int opcode = 0;

    // Is the code size greater then the number of bits
    // left to read in the bitStore?
    if(codeSize > bitsLeft)
    {
      // Yes, so read another block into the bitStore
      int blockLen = input.read();

      // Make sure to return a pretend end code if a
      // block length of zero is read in
      if(0 == blockLen)
        return endCode;

      if(blockLen < 1)
        throw new IOException("block length returned as " + blockLen);

      int bufOffset = 0;
      // Data always ends on a byte boundary, so bitOffset + bitsLeft is 8 or 16 here. Since
      // bitsLeft < codeSize <= 12, at most two partial bytes must be carried to the front before
      // the new block is appended.
      if(bitsLeft > 0)
      {
        // There're still some bits in the bitStore that are
        // valid and haven't been read in.  Keep the byte
        // that's partially full in the bitStore at bitStore[0]
        // so that we can read in data starting at bitStore[1].
        // That way the invariant of the routine can be kept.
        bufOffset = 1;
        bitStore[0] = bitStore[bitStoreOff];

        //and we have to keep the next byte, if it's needed
        if((bitOffset + bitsLeft) > 8)
        {
          bufOffset = 2;
          bitStore[1] = bitStore[bitStoreOff + 1];
        }
      }

      // Finally, read the block into the bit store
      // after the byte that's partially full
      try
      {
        // A one-byte block may still leave fewer than codeSize bits. The recursive call below then
        // reads the next block, carrying the partial bytes again.
        input.readFully(bitStore, bufOffset, blockLen);
      }
      catch (EOFException e)
      {
        throw new EOFException("couldn't read image block");
      }

      // bitStoreOff now starts at the very beginning
      // of the byte since the byte is full
      bitStoreOff = 0;

      // Set the number of bits left to the old
      // number of bits left plus the number of
      // bits just read in
      bitsLeft += blockLen * 8;

      // Once we've read in some valid data, we
      // have to recursively call getCode().
      return getCode();
    }
    else
    {
      // There's enough to fill the current code size.  
      // Get the initial byte
      int mask = maskFromCodeSize[codeSize] << bitOffset;
      // Example: bitOffset 5 and codeSize 9 give mask 0x1FF << 5 = 0x3FE0. That spans two bytes
      // because 5 + 9 > 8. The & 0xff masks undo the sign extension of the byte values. Three
      // bytes are needed only when bitOffset + codeSize > 16, e.g. 7 + 12.
      opcode = (mask & bitStore[bitStoreOff]) & 0x000000ff;

      // Might it be across two bytes?
      if(((bitOffset + codeSize) > 8))
      {
	// Yes, so mask off the appropriate bits in the
	// next higher bits in the next higher byte
	opcode += (((((int)bitStore[bitStoreOff + 1]) << 8) & mask) & 0x0000ff00);

        // Might it be across three bytes?
	if(((bitOffset + codeSize) > 16))
        {
	  // Yes, so mask off the appropriate bits in the
	  // next higher bits in the next higher's next higher
	  // byte.
	  opcode += (((((int)bitStore[bitStoreOff + 2]) << 16) & mask) & 0x00ff0000);
        }        
      }

      // Finally, shift right the result of the above
      // series of ands and ors.
      opcode = opcode >> bitOffset;

      // Update the number of bits left, and figure out
      // how many bytes we moved
      bitsLeft -= codeSize;
      bitOffset += codeSize;
      while(bitOffset > 7)
      {
        bitOffset -= 8;
        bitStoreOff++;
      }
    }

    // A code above nextFreeCode has no string yet and cannot be decoded, so the stream is
    // rejected.
    if(opcode > nextFreeCode)
    {
      throw new RuntimeImgException("Illegal LZW code in stream",
                                    705);
    }

    return opcode;
  }

  private void initOutputStream()
  {
    // Initialize the output values
    bufOffset = localTop * super.width + localLeft;
    xPos      = 0;
    pass      = 0;
    if(isInterlaced)
    {
      yIncr = incrFromPass[pass];
      yPos = yposStartFromPass[pass];
    }
    else
    {
      yIncr     = 1;
      yPos      = 0;
    }
 
    // Initialize the pixel stack
    pixelStack = new byte[4096];
  }

  /**
   * Strings are rebuilt by following parent links from the code back to a root, which yields the
   * bytes in reverse order. pixelStack has 4096 entries, and each entry is one byte longer than
   * its parent, so any chain fits. Pixels outside the logical screen are counted for position but
   * not written.
   */
  private void outputCodeString(byte[] data, int opcode)
  {
    // Don't let a buggy or malevolent GIF file send us past the end
    // the bounds of our image buffer.
    if(pass >= incrFromPass.length)
      return;

    // First, extract the root byte and push it along with
    // any other root bytes that might be on the shaky
    // pixelStack
    int pixelCount = 0;

    // Walk from the code up to its root, pushing each byte;
    // the string comes out reversed on the pixelStack.
    while(opcode >= 0)
    {
      pixelStack[pixelCount++] = lzwByteDict[opcode];
      opcode = lzwParentDict[opcode];
    }

    // These loops just pop the ordered characters out
    // of the pixelStack
    for(int k = pixelCount - 1; k >= 0; k--)
    {
      // Output the current pixel, if it is on the logical screen
      if(localLeft + xPos < super.width && localTop + yPos < super.height)
        data[bufOffset + (yPos * super.width) + xPos] = pixelStack[k];

      // Increment xPos, and see if we've clipped
      xPos++;
      // xPos never exceeds localWidth, so rows wrap on the local image's width, not the screen's.
      if(xPos >= localWidth)
      {
        // Yes, reset the x position to zero,
        // and increment the y position by
        // yIncr.
        xPos = 0;
        yPos += yIncr;

        // Past the last row: move on to the next
        // interlace pass, if any.
	while(yPos >= localHeight)
        {
          pass++;
          if(pass >= incrFromPass.length)
            return;

          // Clipping is irrelevant since this
          // is an interlaced image.
          yIncr = incrFromPass[pass];
          yPos = yposStartFromPass[pass];
        }
      }
    }
  }
}
