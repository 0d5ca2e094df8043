package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import oracle.ord.media.jai.codec.RIPropertyAdapter;
import oracle.ord.media.jai.codec.SimpleRenderedImage;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;

/**
 * Contains a collection of useful image utility methods.
 *
 */
public class ImgUtils {

  /**
   * Callers must keep the returned image. Types that can't hold properties are wrapped in a new
   * RIPropertyAdapter, and only that wrapper carries the property. Images of the three known types
   * are changed in place and returned as they are.
   */
  public static RenderedImage setProperty( RenderedImage img,
                                           String name,
                                           Object value ) {
    if( img instanceof PlanarImage )
      ((PlanarImage)img).setProperty( name, value );
    else if( img instanceof SimpleRenderedImage )
      ((SimpleRenderedImage)img).setProperty( name,
                                              value );
    else if( img instanceof RIPropertyAdapter )
      ((RIPropertyAdapter)img).setProperty( name, value );
    else {
      // Wrap the image in a property adapter and set the property on it.
      img = new RIPropertyAdapter( img );
      ((RIPropertyAdapter)img).setProperty( name, value );
    }
    return( img );
  }


  /**
   * Get the names of potential decoders that *might* be able to decode the
   * source stream. If a codec doesn't supply a header size, this method will
   * only return its name if the stream is seekable.
   * @param src the input stream to check
   * @return an array of name strings containing potential decoders
   */
  public static String[] getDecoderNames(SeekableStream src)
    throws IOException
  {
    // Both probing paths rewind the stream, so a stream that can neither seek backwards nor mark
    // is rejected up front.
    if( !src.canSeekBackwards() && !src.markSupported() )
      throw new IllegalArgumentException("src stream must support seeking backwards or marking.");
    Enumeration codecs = ImageCodec.getCodecs();
    Vector capable = new Vector();
    while( codecs.hasMoreElements() ) {
      ImageCodec codec = (ImageCodec)codecs.nextElement();
      int headerSize = codec.getNumHeaderBytes();
      // A codec with no header size is tested on the stream itself from offset 0, which needs a
      // real seek. When the stream only supports marking, such codecs are skipped.
      if( headerSize == 0 && !src.canSeekBackwards() ) continue;
      try {
        if( headerSize > 0 ) {
          // Mark, read exactly the header, then reset, so every codec sees the same bytes. The
          // header is taken from the current position, not from offset 0.
          src.mark( headerSize );
          byte[] header = new byte[headerSize];
          src.readFully( header );
          src.reset();
          if( codec.isFormatRecognized(header) )
            capable.add( codec.getFormatName() );
        }
        else {
          // Remember the position and restore it afterwards, so the next codec and the caller keep
          // the same offset.
          long orig = src.getFilePointer();
          src.seek( 0 );
          if( codec.isFormatRecognized(src) )
            capable.add( codec.getFormatName() );
          src.seek( orig );
        }
      }
      catch( EOFException e ) {
        // OK, the stream doesn't have enough bytes to match this type.
        src.reset();
      }
    }

    // The matches are copied, in codec enumeration order, into an array. No match gives an empty
    // array, never null.
    int size = capable.size();
    String[] names = new String[size];
    for( int i=0; i < size; i ++ )
      names[i] = (String)capable.elementAt( i );

    return names;
  }


  /**
   * The bit depth of a stored image, taken from the "bit_depth" property
   * when present (multiplied by the number of components for component
   * color models).
   * @param input the input to evaluate
   * @return an int representing the stored bit depth.
   */
  public static int inputBitDepth( RenderedImage input ) {
    int inputDepth = ImgUtils.sampleSize( input.getColorModel() );
    Object inputBitDepth = input.getProperty( "bit_depth" );
    // A "bit_depth" property overrides the color model value. It is parsed from its string form,
    // so a non-numeric value throws NumberFormatException. Null and UndefinedProperty fall back to
    // the color model.
    if( null != inputBitDepth && Image.UndefinedProperty != inputBitDepth )
       inputDepth = Integer.parseInt( inputBitDepth.toString() );
    // For component models the depth counts per sample, so it is scaled by the component count. A
    // "bit_depth" of 8 on a three-component RGB model gives 24. Other models keep the value as the
    // total.
    if( input.getColorModel() instanceof ComponentColorModel )
      inputDepth *= input.getColorModel().getNumComponents();
    return inputDepth;
  }


  /**
   * The bit depth of a mediaimage (includes number of components)
   * @param cm the cm to evaluate
   * @return an int representing the total pixel depth.
   */
  public static int imBitDepth( ColorModel cm)
  {
    /* Matching numbers for JAI */
    if ( cm instanceof ComponentColorModel )
      return(sampleSize(cm) * cm.getNumComponents());
    else
      return(sampleSize(cm));
  }

  /**
   * Same rule as the ColorModel form. A ComponentColorModel gives sample size times components, so
   * 8-bit RGBA gives 8 * 4 = 32. Any other model gives its pixel size, such as 8 for an 8-bit
   * palette.
   */
  public static int imBitDepth( RenderedImage image )
  {
    /* Matching numbers for JAI */
    if ( image.getColorModel() instanceof ComponentColorModel )
      return(sampleSize(image) * (image.getColorModel().getNumComponents()));
    else
      return(sampleSize(image));
  }


  /**
   * The total bit depth representing the sample model of an image.
   * Note: this does *NOT* take into account whether or not we have a MCI or
   * SCI color model. Use imBitDepth().
   * @param cm the cm to evaluate
   * @return an int representing the sample size.
   */
  public static int sampleSize( ColorModel cm )
  {
    // Models that are not component models report the whole pixel size. For example, a packed
    // 32-bit ARGB DirectColorModel gives 32.
    int sampleSize = cm.getPixelSize();
    // Component models report the size of component 0 alone, so all components are taken to share
    // that size. For example, 16-bit gray gives 16.
    if( cm instanceof ComponentColorModel )
      sampleSize = cm.getComponentSize(0);
    return sampleSize;
  }

  /**
   * The total bit depth representing the sample model of an image.
   * Note: this does *NOT* take into account whether or not we have a MCI or
   * SCI color model. Use imBitDepth().
   * @param input the image to evaluate
   * @return an int representing the sample size.
   */
  public static int sampleSize( RenderedImage input )
  {
    return( sampleSize(input.getColorModel()) );
  }

  /**
   * Get the number of bands the input will have if it itself isn't expanded
   * and the output will be, if applicable.
   * @pre - sm is valid and matches cm
   * @param sm the sample model to check
   * @param cm the color model to check
   * @return number of bands sm and cm represent
   */
  public static int getExpandedNumBands( SampleModel sm,
                                         ColorModel cm ) {
    int numBands;
    if( cm instanceof IndexColorModel )
    {
        /* JAI expands Index ColorModels upon reading */
        /* Make sure we report the correct number of components per pixel, */
        /* including expanded LUT data ! */
      IndexColorModel  icm = (IndexColorModel) cm;
      // The index model's component count is used instead of the single band of its sample model.
      // An 8-bit palette gives 3, or 4 when the palette carries alpha.
      numBands = icm.getNumComponents();
    }
    else
      numBands = sm.getNumBands();

    return numBands;
  }


  /**
   * Get the number of bands the input will have if it itself isn't expanded
   * and the output will be, if applicable.
   * @param image the image whose sample and color models are checked
   * @return number of bands the image's sample and color models represent
   */
  public static int getExpandedNumBands( RenderedImage image ) {
    return(getExpandedNumBands(image.getSampleModel(),
                               image.getColorModel()));
  }


  /**
   * Determine whether or not a color model represents a fully monochrome
   * lookup table, or if it contains other data.
   * @param cm the color model to check
   * @return false if this specific model has anything other than completely
   * dark and light entries in an IndexColorModel
   */
  public static boolean colorModelIsMonochrome( ColorModel cm )
  {
    // Only models with a total depth of 1 can qualify.
    if( ImgUtils.imBitDepth(cm) != 1 ) return false;

    /* Make sure we don't have non-trivial LUT data: any IndexColorModel */
    /* entry that isn't pure black or white is rejected.                  */

    if ( cm instanceof java.awt.image.IndexColorModel )
    {
      IndexColorModel icm = (IndexColorModel) cm;

      int mapSize = icm.getMapSize(); /* Watch for small sized LUTs */
      byte[] r = new byte[mapSize];
      byte[] g = new byte[mapSize];
      byte[] b = new byte[mapSize];

      icm.getReds(r);   icm.getGreens(g);  icm.getBlues(b);

      for (int i = 0; i < mapSize; i++ )
      {
        if( r[i] != g[i] || r[i] != b[i] )
          return false;
        // Each entry must also be 0, 1 or 0xFF. The cast to byte is needed because Java bytes are
        // signed, so a stored 0xFF reads as -1.
        if( r[i] != 0 && r[i] != 0x01 && r[i] != (byte) 0xFF )
          return false;
      }

      return true;
    }
    // A 1-bit model that is not indexed has no LUT to check and counts as monochrome.
    return true;
  }

  /**
   * Determine whether or not a color model has zero as the first LUT value.
   * Final decision for black min is probably part of userdata, but this is
   * at least a fallback value.
   * @param cm the color model to check
   * @return true if the LUT defined by cm has black min.
   */
  public static boolean lutIsBlackIsZero( ColorModel cm ) {
    if( cm instanceof IndexColorModel ) {
      IndexColorModel  icm = (IndexColorModel) cm;
      byte[] lut = new byte[icm.getMapSize()];
      // Only the red value of entry 0 is examined. Any model other than IndexColorModel gives
      // false.
      icm.getReds(lut);
      if( lut[0] == 0 )
        return true;
    }

    return false;
  }


  /**
   * Determine whether or not a color model represents a gray lookup table,
   * or if it contains non-gray data. This method only checks the values from
   * the color model, not the actual color data.
   * @param cm the color model to check
   * @return false if this model has any LUT with differing r.g.b values.
   */
  public static boolean colorModelIsGray( ColorModel cm ) {
    ColorSpace cs = cm.getColorSpace();
    // A gray color space is accepted whatever the model type, without looking at any LUT.
    if (cs.getType() == ColorSpace.TYPE_GRAY)
      return true;

    // Otherwise only index models in an RGB space are examined. Everything else, such as a
    // component RGB model, counts as not gray.
    if( ! (cm instanceof IndexColorModel) ||
        cs.getType() != ColorSpace.TYPE_RGB )
      return false;

    IndexColorModel icm = (IndexColorModel) cm;

    int mapSize = icm.getMapSize(); /* Watch for small sized LUTs */
    byte[] r = new byte[mapSize];
    byte[] g = new byte[mapSize];
    byte[] b = new byte[mapSize];

    icm.getReds(r);   icm.getGreens(g);  icm.getBlues(b);

    for (int i = 0; i < mapSize; i++ )
      if( r[i] != g[i] || g[i] != b[i] )
        return false;

    return true;
  }


  /**
   * Determine whether or not a color model represents an optimal LUT
   * (continuous increasing grayscale ramp values). This should be used to
   * determine whether or not an LUT is useful when pre-processing (as opposed
   * to expanding on output).
   * @param cm the color model to check
   * @return true if cm is an IndexColorModel with RGB{0,1,2,3...}
   */
  public static boolean colorModelIsGrayRamp( ColorModel cm ) {

    if( !(cm instanceof IndexColorModel) )
      return false;
    IndexColorModel icm = (IndexColorModel) cm;

    int mapSize = icm.getMapSize(); /* Watch for small sized LUTs */
    byte[] r = new byte[mapSize];
    byte[] g = new byte[mapSize];
    byte[] b = new byte[mapSize];

    icm.getReds(r);   icm.getGreens(g);  icm.getBlues(b);

    // Masking with 0xFF reads the signed bytes as 0..255, so entry 200 (stored as -56) matches
    // index 200. A map with more than 256 entries can never pass, since no entry exceeds 255.
    for( int i=0; i < mapSize; i++ )
      if( (r[i] & 0xFF) != i || (g[i] & 0xFF) != i || (b[i] & 0xFF) != i )
        return false;

    return true;
  }


  /**
   * Determine whether or not the alpha channel represents pixelwise alpha or
   * a color model transparent pixel.
   * @param  image to examine
   * @return 0 if we have pixelwise alpha
   * @return 1 if we have a single transparent value (LUT)
   * @return 2 otherwise
   */
    public static int getAlphaType( RenderedImage image )
      { return( ImgUtils.getAlphaType( image.getColorModel() ) ); }

  /**
   * Determine whether or not the alpha channel represents pixelwise alpha or
   * a color model transparent pixel.
   * @param cm color model to examine
   * @return 0 if we have pixelwise alpha
   * @return 1 if we have a single transparent value (LUT)
   * @return 2 otherwise
   */
    public static int getAlphaType( ColorModel cm )
    {
      // The transparent-pixel test must come first. An IndexColorModel with a transparent pixel
      // also reports hasAlpha(), so it would otherwise be classed as full alpha.
      if( cm instanceof IndexColorModel &&
          ((IndexColorModel)cm).getTransparentPixel() != -1 )
        return CvtOps.ALPHA_PIXEL;

      return (cm.hasAlpha() ? CvtOps.ALPHA_FULL : CvtOps.ALPHA_NONE);
    }


    public static long seekableStreamLength( SeekableStream stream ) {
      long length;
      if( stream instanceof BlobInputStream )
        try {
          // BLOB and BFILE lengths come from the database object without moving the stream. SQL
          // failures surface as RuntimeImgException 707.
          length = ((BlobInputStream)stream).getBLOB().length();
        }
        catch( SQLException e ) {
          // Nothing particularly useful to do here. seek() is a better method
          // of determining if the stream is dead or alive.
          throw new RuntimeImgException( 707 );
        }
      else if( stream instanceof BfileInputStream )
        try {
          length = ((BfileInputStream)stream).getBFILE().length();
        }
        catch( SQLException e ) {
          // Nothing particularly useful to do here. seek() is a better method
          // of determining if the stream is dead or alive.
          throw new RuntimeImgException( 707 );
        }
      else {
        // Any other stream is measured by reading it to its end from the current position, so the
        // cost grows with the remaining bytes.
        byte[] buf = new byte[1024];
        int lastRead = 0;
        long totalRead = 0;
        long fp = 0;
        try {
          fp = stream.getFilePointer();
          // A read returning 0 or -1 ends the loop; an EOFException ends it too.
          while( (lastRead = stream.read(buf, 0, buf.length)) > 0 )
            totalRead += lastRead;
        }
        catch( EOFException e ) {
          // Do nothing.
        }
        catch( IOException e ) {
          // Nothing particularly useful to do here. seek() is a better method
          // of determining if the stream is dead or alive.
          throw new RuntimeImgException( 707 );
        }
        // The length is the start position plus the bytes read. For example, starting at 100 and
        // reading 900 more gives 1000.
        length = fp + totalRead;
        try {
          // Seek back so the caller's position is unchanged after measuring.
          stream.seek( fp );
        }
        catch( IOException e ) {
          throw new RuntimeImgException( 707 );
        }
      }
      return length;
    }


    /**
     * Print out detailed information about ColorModel and SampleModel for an
     * image to stdout. This information can be used when determining what
     * format a particular image stored. This method will only do something if
     * the debug print level is at least 2. Definitions of various
     * ColorModel and SampleModel types can be derived from the javadocs for
     * the java.awt.image package.
     */
    public static RenderedImage printImageInfo( RenderedImage image ) {
      return( ImgUtils.printImageInfo(image, "Image Info:") );
    }


    /**
     * Print out detailed information about ColorModel and SampleModel for an
     * image to stdout. This information can be used when determining what
     * format a particular image stored. This method will only do something if
     * the debug print level is at least 2. Definitions of various
     * ColorModel and SampleModel types can be derived from the javadocs for
     * the java.awt.image package.
     */
    public static RenderedImage printImageInfo( RenderedImage image,
                                                String title ) {
      return( ImgUtils.writeImageInfo( image, title, System.out ) );
    }


    public static RenderedImage writeImageInfo( RenderedImage image,
                                                String title,
                                                PrintStream out ) {
      // Below debug level 2 nothing prints. The image is always returned unchanged, so the call
      // can wrap an expression inline.
      if( !DebugPrinter.WillPrint(2) ) return( image );

      ColorModel cm = image.getColorModel();
      SampleModel sm = image.getSampleModel();

      int index = 0;

      out.println( title );

      out.println( "  Image:  " + image.getClass().getName() + "    (" +
                   image.getWidth() + "w x " + image.getHeight() + "h)" );

      out.println( "    SampleModel: " + sm.getClass().getName() );

      out.print( "      size:  " + sm.getWidth() + "w x " + sm.getHeight()
                 + "h      type: " );
      switch( sm.getDataType() ) {
        case DataBuffer.TYPE_BYTE     : out.println( "TYPE_BYTE" );
                                        break;
        case DataBuffer.TYPE_USHORT   : out.println( "TYPE_USHORT" );
                                        break;
        case DataBuffer.TYPE_SHORT    : out.println( "TYPE_SHORT" );
                                        break;
        case DataBuffer.TYPE_INT      : out.println( "TYPE_INT" );
                                        break;
        case DataBuffer.TYPE_FLOAT    : out.println( "TYPE_FLOAT" );
                                        break;
        case DataBuffer.TYPE_DOUBLE   : out.println( "TYPE_DOUBLE" );
                                        break;
        case DataBuffer.TYPE_UNDEFINED: out.println( "TYPE_UNDEFINED" );
                                        break;
        default:                        out.println( "unknown type (" +
                                                     sm.getDataType() + ")" );
                                        break;
      }

      out.print( "      bands:  " + sm.getNumBands() );
      if( sm instanceof ComponentSampleModel ) {
        int[] offsets = ((ComponentSampleModel)sm).getBandOffsets();

        out.print( "    band offsets:" );
        for( index = 0; index < offsets.length; index++ )
          out.print( " " + offsets[index] );
      }
      int[] sampleSizes = sm.getSampleSize();
      out.print( "    sample sizes:" );
      for( index = 0; index < sampleSizes.length; index++ )
        out.print( " " + sampleSizes[index] );

      out.println( "" );

      out.println( "    ColorModel: " + cm.getClass().getName() );
      out.print( "      cspace: " );
      ColorSpace cs = cm.getColorSpace();
      switch( cs.getType() ) {
        case ColorSpace.TYPE_XYZ  : out.print("XYZ: ");   break;
        case ColorSpace.TYPE_Lab  : out.print("Lab: ");   break;
        case ColorSpace.TYPE_Luv  : out.print("Luv: ");   break;
        case ColorSpace.TYPE_YCbCr: out.print("YCbCr: "); break;
        case ColorSpace.TYPE_Yxy  : out.print("Yxy: ");   break;
        case ColorSpace.TYPE_RGB  : out.print("RGB: ");   break;
        case ColorSpace.TYPE_GRAY : out.print("GRAY: ");  break;
        case ColorSpace.TYPE_HSV  : out.print("HSV: ");   break;
        case ColorSpace.TYPE_HLS  : out.print("HLS: ");   break;
        case ColorSpace.TYPE_CMYK : out.print("CMYK: ");  break;
        case ColorSpace.TYPE_CMY  : out.print("CMY: ");   break;

        default                   : out.print("unknown space (type " +
                                              cs.getType() + "): ");   break;
      }
      // These are identity tests against the shared instances from ColorSpace.getInstance. An
      // equal but separately built space prints as unknown.
      if( cs == ColorSpace.getInstance(ColorSpace.CS_GRAY) )
        out.print("CS_GRAY instance");
      else if( cs == ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB) )
        out.print("CS_LINEAR_RGB instance");
      else if( cs == ColorSpace.getInstance(ColorSpace.CS_sRGB) )
        out.print("CS_sRGB instance");
      else if( cs == ColorSpace.getInstance(ColorSpace.CS_CIEXYZ) )
        out.print("CS_CIEXYZ instance");
      else if( cs == ColorSpace.getInstance(ColorSpace.CS_PYCC) )
        out.print("CS_PYCC instance");
      else
        out.print("Unknown colorspace instance");

      if( cm instanceof IndexColorModel ) {
        // The order matters. A monochrome LUT is also gray, and a two-entry 0,1 LUT is also a
        // ramp, so the most specific label is tried first.
        if( ImgUtils.colorModelIsMonochrome(cm) )
          out.print("  (monochrome LUT)");
        else if( ImgUtils.colorModelIsGrayRamp(cm) )
          out.print("  (grayramp LUT)");
        else if( ImgUtils.colorModelIsGray(cm) )
          out.print("  (gray LUT)");
      }

      out.println( "" );
      out.print( "      bits:   pixel: "+cm.getPixelSize()+"  comp: " );
      int[] components = cm.getComponentSize();
      for( index = 0; index < components.length; index++ )
        out.print( " " + components[index] );
      out.print( "    # comp: " + cm.getNumComponents() );

      out.println( "" );
      out.print( "      alpha: " );
      switch( ImgUtils.getAlphaType(cm) ) {
        case CvtOps.ALPHA_FULL      : out.print("full");
                                      break;
        case CvtOps.ALPHA_PIXEL     : out.print("pixel");
                                      break;
        default                     : out.print("none");
                                      break;
      }
      if( cm.hasAlpha() )
        out.print("   preMul?: " + (cm.isAlphaPremultiplied() ? "true":"false"));

      out.print("    transparency: ");
      switch( cm.getTransparency() ) {
        case Transparency.OPAQUE      : out.println("OPAQUE"); break;
        case Transparency.BITMASK     : out.println("BITMASK"); break;
        case Transparency.TRANSLUCENT : out.println("TRANSLUCENT"); break;
        default                       : out.println("UNKNOWN");
      }

      return( image );
    }


    /**
     * Print out detailed information about the image and its process chain
     * to stdout. The chain will be walked until a non-process node is
     * encountered.
     */
    public static RenderedImage printProcessChain( RenderedImage image,
                                                   String title ) {
      return( writeProcessChain(image, title, System.out) );
    }


    public static RenderedImage writeProcessChain( RenderedImage image,
                                                   String title,
                                                   PrintStream out ) {
      // Chains print only at debug level 3 or higher.
      if( !DebugPrinter.WillPrint(3) ) return( image );

      out.println( title );
      ImgUtils.writeProcessNode( image, out );

      return( image );
    }


    /**
     * Each node prints its info, then recurses into source 0 only. Other sources of multi-source
     * operations are not printed, and a long chain recurses once per node.
     */
    private static void writeProcessNode( RenderedImage node,
                                          PrintStream out ) {
      out.println( "* Node class: " + node.getClass().getName() );

      // Only RenderedOp nodes have sources to follow; anything else ends the walk.
      if( !(node instanceof RenderedOp) ) {
        ImgUtils.writeImageInfo( node, "  Not a process node.", out );
        return;
      }

      RenderedOp op = (RenderedOp)node;

      ImgUtils.writeImageInfo( (RenderedImage)op,
                               "  Operation: " + op.getOperationName(), out );

      // the chain ends at an operation with no image source, such as a load
      if( op.getNumSources() > 0 && op.getSourceObject(0) instanceof RenderedImage )
        ImgUtils.writeProcessNode( (RenderedImage)op.getSourceObject(0), out );
    }


    /**
     * Print out information about current VM memory usage. This info is useful
     * to determine how much memory a particular operation might take, or to
     * gauge how many objects can be created before the next memory usage spike.
     * This method only does something if the current debug print level is
     * at least 4.
     * @param title preamble to the memory information
     * @post VM memory amount printed
     */
    public static void showMemoryStats(String title) {
      // Nothing happens below debug level 4, and a null title is skipped. Runtime reports the free
      // and total memory in bytes.
      if( !DebugPrinter.WillPrint(4) ) return;
      if( title != null ) DebugPrinter.Print( 4, title );
      DebugPrinter.Print( 4, "VM Memory: " +
                          Runtime.getRuntime().freeMemory() + " free, " +
                          Runtime.getRuntime().totalMemory() + " total" );
    }


    /**
     * Encode the image data and color model of RenderedImage via filestore
     * The SampleModel format will be the same as src.
     * Well, not *exactly* the same, but all pertanent format information
     * is retained. An appropriate ColorModel is attached.
     */
    public static void encodeRaster( RenderedImage src, String filename ) {
      ColorSpace cs;
      // An image with fewer than 3 bands is written with a gray space; 3 or more use linear RGB.
      if( src.getSampleModel().getNumBands() < 3 )
        cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
      else
        cs = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);

      // Each band keeps its sample size from the source sample model, and the transfer type is
      // carried over, so the stored data keeps the source's precision.
      int[] bitsPerSample = src.getSampleModel().getSampleSize();
      ColorModel cm = new ComponentColorModel( cs, bitsPerSample, false, false,
                                               Transparency.OPAQUE,
                                               src.getSampleModel().getTransferType() );
      // copyData with null allocates a new raster and copies the whole image into it.
      WritableRaster wr = src.copyData( (WritableRaster)null );
      BufferedImage img = new BufferedImage( cm, wr, false, null );
      // The image is stored through the JAI "filestore" operation under the "rpix" format name.
      JAI.create("filestore", img, filename, "rpix");
    }


    /**
     * Convert between different length measurement qualifiers
     * @param fromValue Length value to convert
     * @param fromUnits Units from should be one of:
     *          "Inches", "Centimeters", "Meters", "Feet" (capitols ok)
     * @param toUnits   Units to should be one of:
     *          "Inches", "Centimeters", "Meters", "Feet" (capitols ok)
     * @return fromValue expressed as toUnits
     */
    static float convertUnits(float fromValue, String fromUnits, String toUnits)
                                                throws IllegalArgumentException
    {
        // Units are matched case-insensitively; a null unit throws NullPointerException.
        String fU = fromUnits.toLowerCase();
        String tU = toUnits.toLowerCase();

        // Identical unit names return the value untouched, even when the name is not a known unit.
        if (fU.equals(tU))   // if no conversion needed send back fromValue
            return (fromValue);

        float realVal = 0;         // use 0 if we have none of the above
        // Prefix tests accept singular and plural forms, so "Inches" matches "inch". "centimeter"
        // never matches the "meter" test. Every source is first converted to meters.
        if (fU.startsWith("meter"))
            realVal = fromValue;
        else if (fU.startsWith("centimeter"))
            realVal = (float) 0.010 * fromValue;
        else if (fU.startsWith("inch"))
            realVal = fromValue * (float) 0.0254;
        else if (fU.startsWith("foot") || fU.startsWith("feet"))
            realVal = fromValue * (float) 0.3048;
        /* Distance in Meters  */

        if (tU.startsWith("meter"))
            return (realVal);

        // Divide the meter value by the target unit's size in meters. For example, 12 inches is
        // 0.3048 m, which gives 1 foot within float rounding.
        if (tU.startsWith("centimeter"))
            return (realVal / (float) 0.010);
        if (tU.startsWith("inch"))
            return (realVal / (float) 0.0254);
        if (tU.startsWith("foot") || tU.startsWith("feet"))
            return (realVal / (float) 0.3048);

        // An unrecognised target unit throws here. An unrecognised source unit does not throw; it
        // passes through as 0.
        throw (new IllegalArgumentException("Can't convert units'"
                    + fU + "' to '" + tU + "'"));
    }
}
