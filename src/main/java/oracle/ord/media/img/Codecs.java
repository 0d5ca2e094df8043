package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Locale;

import oracle.ord.media.jai.codec.BMPCodec;
import oracle.ord.media.jai.codec.CALSCodec;
import oracle.ord.media.jai.codec.GIFCodec;
import oracle.ord.media.jai.codec.JPEGCodec;
import oracle.ord.media.jai.codec.PBMCodec;
import oracle.ord.media.jai.codec.PCXFCodec;
import oracle.ord.media.jai.codec.PGMCodec;
import oracle.ord.media.jai.codec.PICTCodec;
import oracle.ord.media.jai.codec.PNGCodec;
import oracle.ord.media.jai.codec.PNMCodec;
import oracle.ord.media.jai.codec.PPMCodec;
import oracle.ord.media.jai.codec.RASFCodec;
import oracle.ord.media.jai.codec.RIPropertyAdapter;
import oracle.ord.media.jai.codec.RPIXCodec;
import oracle.ord.media.jai.codec.TGAFCodec;
import oracle.ord.media.jai.codec.TIFFCodec;
import oracle.ord.media.jai.codec.WBMPCodec;

/**
 * This class is a cover for the JAI codecs.
 * It registers the codecs and maps between codec names and file formats.
 *
 */

public
class Codecs
{
  private static boolean isLoaded = false;

  /**
   * Checks whether the codecs have already been loaded.
   * @return true if loaded; otherwise false.
   */
  public static boolean
  isLoaded()
  {
    return isLoaded;
  }

  /**
   * Registers all of the codecs provided either by JAI or our own libraries.
   * This method makes sure that the codecs are registered only once.
   */
  public synchronized static void
  registerCodecs(boolean basicOnly)
  {
    // Only the first call does any work. After registerCodecs(true), a later registerCodecs(false)
    // returns here and the six extra codecs are never registered.
    if(isLoaded)
      return;

     // we register the codec in an alphabetical order
     // so that it is a little easier to read.
    ImageCodec.registerCodec(new BMPCodec());
    ImageCodec.registerCodec(new GIFCodec());
    ImageCodec.registerCodec(new PBMCodec());
    ImageCodec.registerCodec(new PGMCodec());
    ImageCodec.registerCodec(new PNGCodec());
    ImageCodec.registerCodec(new PNMCodec());
    ImageCodec.registerCodec(new PPMCodec());
    ImageCodec.registerCodec(new RPIXCodec());
    ImageCodec.registerCodec(new TIFFCodec());
    ImageCodec.registerCodec(new WBMPCodec());

    // The remaining codecs are registered only when not limited to the basic ones.
    if(!basicOnly)
    {
        ImageCodec.registerCodec(new CALSCodec());
        ImageCodec.registerCodec(new JPEGCodec());
        ImageCodec.registerCodec(new PCXFCodec());
        ImageCodec.registerCodec(new PICTCodec());
        ImageCodec.registerCodec(new RASFCodec());
        ImageCodec.registerCodec(new TGAFCodec());
    }

    // This is set only after every registration has succeeded. An exception part way leaves it
    // false, and a later call registers again from the start.
    isLoaded = true;
  }

  /**
   * Converts a codec name to a file format. The primary difference is that
   * many file formats have F appended.
   * You can reverse the conversion in fileFormatToCodecName.
   * The result is in upper case.
   */
  public static String
  codecNameToFileFormat(String name)
  {
    // Matching is case-insensitive, and a null name throws NullPointerException. For example,
    // "fpx" gives "FPIX" and "JPEG" gives "JFIF".
    if(name.compareToIgnoreCase("fpx") == 0)
    {
      return "FPIX";
    }
    else if(name.compareToIgnoreCase("jpeg") == 0)
    { 
    	//the file format for jpeg is jfif
    	return "JFIF";
    }
    else
    {
      // Names shorter than four characters are padded with F, so "gif" gives "GIFF" and "ras"
      // gives "RASF". "tiff" only changes case, giving "TIFF".
      if(name.length() < 4)
      {
        // Pad it with F up to four characters
        int padding = 4-name.length();
        for(int i=0; i<padding; ++i)
          name += "F";
      }
      return name.toUpperCase(Locale.US);
    }
  }

  /**
   * Converts a file format to a codec name.
   * The name will be in lower case.
   * Note that if we can't match the name to one we recognize then that name
   * passed in is used. That will allow "JPEGF" to be passed in, but
   * the codec that is used will be "jpegf".
   * You can reverse the conversion in codecNameToFileFormat.
   */
  public static String
  fileFormatToCodecName(String format)
  {
    // Known formats match case-insensitively, so "giff" also gives "gif". Anything else is only
    // lowercased; "TIFF" gives "tiff".
    if (format.compareToIgnoreCase("BMPF") == 0)
      return "bmp";
    if (format.compareToIgnoreCase("FPIX") == 0)
      return "fpx";
    if(format.compareToIgnoreCase("GIFF") == 0)
      return "gif";
    if (format.compareToIgnoreCase("JFIF") == 0)
      return "jpeg";
    if(format.compareToIgnoreCase("PBMF") == 0) 
      return "pbm"; 
    if(format.compareToIgnoreCase("PCXF") == 0) 
      return "pcx"; 
    if(format.compareToIgnoreCase("PGMF") == 0) 
      return "pgm";
    if(format.compareToIgnoreCase("PNGF") == 0) 
      return "png"; 
    if(format.compareToIgnoreCase("PNMF") == 0) 
      return "pnm";     
    if(format.compareToIgnoreCase("PPMF") == 0) 
      return "ppm"; 
    if(format.compareToIgnoreCase("RASF") == 0) 
      return "ras";     
    if(format.compareToIgnoreCase("TGAF") == 0) 
      return "tga"; 
    else {
      return format.toLowerCase(Locale.US);
    }
  }

  /**
   * Makes some modification to factor around problems
   * with some JAI codecs and data so that encoding will work correctly.
   */
  public static RenderedImage
  encodeWorkarounds(RenderedImage src, String format)
  {
  // For JPEG the alpha type is coerced to 2.

     if (format.equals("jpeg")) {
      // The format test is case-sensitive, so only the exact lowercase "jpeg" produced by
      // fileFormatToCodecName gets these changes. Every other format comes back unchanged.
      int alphaT = ImgUtils.getAlphaType(src);
      if (alphaT != CvtOps.ALPHA_NONE)
        src = CvtOps.coerceAlpha(src, CvtOps.ALPHA_NONE);
     }

  // For JPEG a source whose data is not a WritableRaster is copied into
  // a single BufferedImage, keeping the source properties.
     if (format.equals("jpeg") && 
          !(src.getData() instanceof WritableRaster)) 
      {
        // The copy is not premultiplied and carries no property table. The source properties are
        // therefore copied onto the adapter one by one, and a null name list copies none.
        BufferedImage bi = new BufferedImage(src.getColorModel(), src.copyData(null),false, null);
        RenderedImage ri = new RIPropertyAdapter(bi);
        String[] props = src.getPropertyNames();
        if (null != props)
        {
          for (int i=0;i<props.length;++i)
            ((RIPropertyAdapter)ri).setProperty(props[i], src.getProperty(props[i]));
        }
        src = ri;
      }

  // For JPEG a gray IndexColorModel is converted to a direct color model.
     if(format.equals("jpeg") &&
      src.getColorModel() instanceof IndexColorModel &&
      ImgUtils.colorModelIsGray(src.getColorModel()))
    {
      // Only gray palettes are expanded; a colored IndexColorModel passes through unchanged. This
      // runs after the alpha step, so it sees the coerced image.
      src = CvtOps.lutGrayToDirect(src);
    }
    return src;
  }
}
