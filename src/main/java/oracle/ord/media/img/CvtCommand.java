package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;

import oracle.ord.media.jai.codec.BMPEncodeParam;
import oracle.ord.media.jai.codec.JPEGEncodeParam;
import oracle.ord.media.jai.codec.PICTEncodeParam;
import oracle.ord.media.jai.codec.PNGEncodeParam;
import oracle.ord.media.jai.codec.PNMEncodeParam;
import oracle.ord.media.jai.codec.RASFEncodeParam;
import oracle.ord.media.jai.codec.RAWDecodeParam;
import oracle.ord.media.jai.codec.RPIXDecodeParam;
import oracle.ord.media.jai.codec.RPIXEncodeParam;
import oracle.ord.media.jai.codec.TGAFEncodeParam;
import oracle.ord.media.jai.codec.TIFFEncodeParam;

/**
 * Class to represent conversion instructions.  Parses appropriate strings
 * to figure out requested conversions.
 *
 * Is also empowered to see if the conversion is legal based on whether
 * the output format supports it.
 *
 * Has methods to set up encode parameter objects.
 *
 */
public class CvtCommand
{
  private static DebugPrinter debugPrinter = new DebugPrinter(2);

  /**
   * Raw command
   */
  String command = null;

  /**
   * Input format
   */
  String inputFormat = null;

  /**
   * Parsed format
   */
  String parsedFormat = null;

  /**
   * Output format
   */
  String outputFormat = null;

  /**
   * Horizontal scale flag
   */
  boolean hasXScale = false;

  /**
   * Vertical scale flag
   */
  boolean hasYScale = false;

  /**
   * Horizontal scale factor
   */
  float xScale = 1.0f;

  /**
   * Vertical scale factor
   */
  float yScale = 1.0f;

  /**
   * Fixed scale flag
   */
  boolean hasFixedScale = false;

  /**
   * Max scale flag
   */
  boolean hasMaxScale = false;

  /**
   * Horizontal dimension
   */
  int xSize = 0;

  /**
   * Vertical dimension
   */
  int ySize = 0;

  /**
   * Cut flag
   */
  boolean hasCut = false;

  /**
   * Upper left x value
   */
  int x = 0;

  /**
   * Upper left y value
   */
  int y = 0;

  /**
   * Cut width
   */
  int width = 0;

  /**
   * Cut height
   */
  int height = 0;

  /**
   * Content flag
   */
  boolean hasContent = false;

  /**
   * Bit depth
   */
  int bitDepth = 0;

  /**
   * Interleave layout description
   */
  int layout = LAYOUT_UNSPEC;

  /**
   * Pixel interpretation description
   */
  int pixInterp = PIXINTERP_UNSPEC;

  /**
   * Color space description
   */
  int colorSpace = COLORSPACE_UNSPEC;

  /**
   * Alpha spec
   */
  int alphaSpec = ALPHA_NONE;

  /**
   * Compression flag
   */
  boolean hasCompression = false;

  /**
   * Compression used
   */
  int compression = COMPRESS_NONE;

  /**
   * Compression quality flag
   */
  boolean hasCompressionQuality = false;

  /**
   * Compression quality
   */
  int compressionQuality = 0;

  /**
   * Numeric compression quality
   */
  int compQualityNumericSpec = 0;

  /**
   * Channel order flag
   */
  boolean hasChannelOrder = false;

  /**
   * Channel order
   */
  int channelOrder = 0;

  /**
   * Input channels flag
   */
  boolean hasInputChannels = false;

  /**
   * Input channels
   */
  int[] inputChannels = null;

  /**
   * Interleave flag
   */
  boolean hasInterleave = false;

  /**
   * interleave
   */
  int interleave = 0;

  /**
   * Pixel order flag
   */
  boolean hasPixelOrder = false;

  /**
   * Pixel order
   */
  int pixelOrder = 0;

  /**
   * Scanline order flag
   */
  boolean hasScanlineOrder = false;

  /**
   * Scanline order
   */
  int scanlineOrder = 0;

  /**
   * Diagnostics flag
   */
  boolean hasDiagnostics = false;

  /**
   * diagnostics level
   */
  int diagnosticsLevel = -1;

  /**
   * Tiling flag
   */
  boolean hasTiling = false;

  /**
   * Rotation flag
   */
  boolean hasRotation = false;

  /**
   * Rotation
   */
  float rotation = 0.0f;

  /**
   * Flip flag
   */
  boolean hasFlip = false;

  /**
   * Mirror flag
   */
  boolean hasMirror = false;

  /**
   * Page number flag
   */
  boolean hasPageNum = false;

  /**
   * Page number
   */
  int pageNum = 0;

  /**
   * Quantize method flag
   */
  boolean hasQuantizeMethod = false;

  /**
   * Quantize method
   */
  int quantizeMethod = 0;

  /**
   * Quantize argument flag
   */
  boolean hasQuantizeArgument = false;

  /**
   * Quantize argument
   */
  int quantizeArgument = -1;

  /**
   * Gamma flag
   */
  boolean hasGamma = false;

  /**
   * Array of gamma values.
   */
  float[] gammas = null;

  /**
   * Contrast flag
   */
  boolean hasContrast = false;

  /**
   * Array of contrast values.
   */
  float[] contrasts = null;

  /**
   * Tuning param flag
   */
  boolean hasTParams = false;

  /**
   * tuning parameter setting
   */
  int tParams = 0;

  /**
   * Decode param
   */
  ImageDecodeParam decParam = null;

  /**
   * Encode param
   */
  ImageEncodeParam encParam = null;

  static final int LAYOUT_BIP = 0;
  static final int LAYOUT_BIL = 1;
  static final int LAYOUT_BSQ = 2;
  static final int LAYOUT_UNSPEC = 3;

  static final int PIXINTERP_LUT = 0;
  static final int PIXINTERP_DIRECT = 1;
  static final int PIXINTERP_UNSPEC = 2;

  static final int COLORSPACE_GRAY = 0;
  static final int COLORSPACE_RGB = 1;
  static final int COLORSPACE_MONO = 2;
  static final int COLORSPACE_UNSPEC = 3;

  static final int ALPHA_FULL = 0;
  static final int ALPHA_PIXEL = 1;
  static final int ALPHA_NONE = 2;
  static final int ALPHA_ALL = 3;

  static final int COMPRESS_NONE = 0;
  static final int COMPRESS_JPEG = 1;
  static final int COMPRESS_SUNRLE = 2;
  static final int COMPRESS_BMPRLE = 3;
  static final int COMPRESS_TARGARLE = 4;
  static final int COMPRESS_LZW = 5;
  static final int COMPRESS_LZWHDIFF = 6;
  static final int COMPRESS_FAX3 = 7;
  static final int COMPRESS_FAX4 = 8;
  static final int COMPRESS_HUFFMAN = 9;
  static final int COMPRESS_PACKBITS = 10;
  static final int COMPRESS_GIFLZW = 11;
  static final int COMPRESS_DEFLATE = 12;         // for PNG support
  static final int COMPRESS_ASCII = 13;
  static final int COMPRESS_RAW = 14;

  /**
   * Compression quality descriptions: the numeric spec needs an
   * extra argument to define the numeric value
   */
  static final int QUALITY_MAX_INTEGRITY = 0;
  static final int QUALITY_LOW_COMP = 1;
  static final int QUALITY_MED_COMP = 2;
  static final int QUALITY_HIGH_COMP = 3;
  static final int QUALITY_MAX_COMP_RATIO = 4;
  static final int QUALITY_NUMERIC_SPEC = 5;

  /**
   * Channel order values
   */
  static final int ORDER_RGB = 0;
  static final int ORDER_RBG = 1;
  static final int ORDER_GRB = 2;
  static final int ORDER_GBR = 3;
  static final int ORDER_BRG = 4;
  static final int ORDER_BGR = 5;

  /**
   * Interleave values
   */
  static final int INTERLEAVE_BIP = 0;
  static final int INTERLEAVE_BIL = 1;
  static final int INTERLEAVE_BSQ = 2;

  /**
   * Pixel order values
   */
  static final int PIXEL_ORDER_NORMAL = 0;
  static final int PIXEL_ORDER_REVERSE = 1;

  /**
   * Scanline order values
   */
  static final int SCANLINE_ORDER_NORMAL = 0;
  static final int SCANLINE_ORDER_INVERSE = 1;

  /**
   * Quantize values
   */
  static final int QUANTIZE_ERROR_DIFFUSION = 0;
  static final int QUANTIZE_ORDERED_DITHER = 1;
  static final int QUANTIZE_THRESHOLD = 2;
  static final int QUANTIZE_OCTREE = 3;
  static final int QUANTIZE_MEDIAN_CUT = 4;

  /**
   * Tuning param values
   */
  // bit field describing scaling speed
  static final int TPARAMS_SCALE_SPEED                  = 0x00000003;
  static final int TPARAMS_SCALE_SPEED_ITERATIVE        = 0x00000000;
  static final int TPARAMS_SCALE_SPEED_QUICK            = 0x00000001;

  // bit field describing interpolation method for resampling
  static final int TPARAMS_SCALE_INTERP                 = 0x0000001C;
  static final int TPARAMS_SCALE_INTERP_BILINEAR        = 0x00000000;
  static final int TPARAMS_SCALE_INTERP_NEAREST         = 0x00000001;
  static final int TPARAMS_SCALE_INTERP_BICUBIC1        = 0x00000002;
  static final int TPARAMS_SCALE_INTERP_BICUBIC2        = 0x00000003;

  // bit field describing quantization speed
  static final int TPARAMS_QUANTIZE_SPEED               = 0x00000060;
  static final int TPARAMS_QUANTIZE_SPEED_QUICK         = 0x00000000;
  static final int TPARAMS_QUANTIZE_SPEED_ACCURATE      = 0x00000001;


  /****************
   * CONSTRUCTORS *
   ****************/

  /**
   * Create a command to represent argument
   *
   * @param incommand  The command
   * @param informat   The image data format
   * @param inmdesc    A headerless file description
   */
  public CvtCommand(String incommand,
                    String informat,
                    String inmdesc) throws ImgException
  {
    // make sure we have a command
    if (null == incommand || 0 == incommand.length())
       throw new ImgException(531);

    // reformat based on NLS locale
    command = NLSReformatCommand(incommand);

    // set up parse vars
    StringParser s = new StringParser(command);
    String token = null;

    // make sure we have a first token
    if (!s.skip().hasMoreTokens())
      throw new ImgException(531);

    // set the input format
    inputFormat = informat;
    // Without a fileformat verb, output checks run against the input format.
    outputFormat = inputFormat; // default to same

    // loop getting tokens
    try
    {
      // Spaces and commas separate verbs. Inside this loop, failures that are not ImgExceptions,
      // such as number format errors, are reported as 530, while ImgExceptions keep their own
      // code.
      while (s.skip(" ,").hasMoreTokens())
      {
        // get the token and convert to lower case
        token = s.nextToken(" =").toLowerCase(Locale.US);
        s.skip(" =");

        // act based on verb
        if (token.equals("fileformat"))
          parseFileFormat(s);
        else if (token.equals("cut"))
          parseCut(s);
        else if (token.equals("scale"))
          parseScale(s);
        else if (token.equals("xscale"))
          parseXScale(s);
        else if (token.equals("yscale"))
          parseYScale(s);
        else if (token.equals("fixedscale"))
          parseFixedScale(s);
        else if (token.equals("maxscale"))
          parseMaxScale(s);
        else if (token.equals("contentformat"))
          parseContent(s);
        else if (token.equals("compressionformat"))
          parseCompression(s, false);
        else if (token.equals("compressionquality"))
          parseCompressionQuality(s);
        else if (token.equals("channelorder"))
          parseChannelOrder(s);
        else if (token.equals("inputchannels"))
          parseInputChannels(s);
        else if (token.equals("interleave"))
          parseInterleave(s);
        else if (token.equals("pixelorder"))
          parsePixelOrder(s);
        else if (token.equals("scanlineorder"))
          parseScanlineOrder(s);
        else if (token.equals("quantize"))
          parseQuantizeMethod(s);
        else if (token.equals("dither"))
          parseQuantizeMethod(s);
        else if (token.equals("page"))
          parsePageNum(s);
        else if (token.equals("rotate"))
          parseRotation(s);
        else if (token.equals("flip"))
          hasFlip = true;
        else if (token.equals("mirror"))
          hasMirror = true;
        else if (token.equals("gamma"))
          parseGamma(s);
        else if (token.equals("contrast"))
          parseContrast(s);
        else if (token.equals("tiled"))
          hasTiling = true;
        else if (token.equals("tparams"))
          parseTParams(s);
        else if (token.equals("diagnostics"))
        {
          // An unknown diagnostics word maps to -1 and is ignored rather than rejected.
          diagnosticsLevel = parseDiagnostics(s);
          if (diagnosticsLevel != -1) hasDiagnostics = true;
        }
        else
          throw new ImgException("Couldn't parse '"+token+"'", 523);
      }
    }
    catch (ImgException e) { throw e; }
    catch (Exception e) { throw new ImgException(530); }

    // make sure the input format supports the requested verbs
    verifySourceVerbSupport();

    // make sure requested command makes sense
    verifyOutputLegal();

    // set up decode param
    if (inmdesc != null && inmdesc.length() > 0)
    {
      // Non-ImgException failures in the description, such as a bad hex offset, are reported as
      // 526.
      try
      {
        decParam = parseHeaderlessDesc(inmdesc);
      }
      catch (ImgException e) { throw e; }
      catch (Exception e) { throw new ImgException(526); }
    }

    // for rpix input, set up channels as RPIXDecodeParam, if not already set
    if (inputFormat.equals("rpix") && hasInputChannels)
    {
      if (decParam == null)
        decParam = new RPIXDecodeParam();
      // A decode param built from a headerless description that is not an RPIXDecodeParam cannot
      // carry the channels, so the request fails with 716.
      if (!(decParam instanceof RPIXDecodeParam))
        throw new ImgException(716);
      // parseInputChannels allows only 1 or 3 values, so the else branch always has three.
      if (inputChannels.length == 1)
        ((RPIXDecodeParam)decParam).setGray(inputChannels[0]);
      else
        ((RPIXDecodeParam)decParam).setRGB(inputChannels[0],
                                           inputChannels[1],
                                           inputChannels[2]);
    }
  }

   /***************
    * VERIFICATION *
    ***************/

  /**
   * Determines if requested output (file format, content, compression, and
   * compression quality) is legal given the capabilities of the requested
   * output file format.  Throws appropriate ImgException when an illegal
   * request has been made.
   */
  public void verifyOutputLegal() throws ImgException
  {
    // check for conflict between scale and fixed size/max scale
    if ((hasXScale || hasYScale) &&
        (hasFixedScale || hasMaxScale))
      throw new ImgException(512);
    // fixedscale and maxscale share xSize and ySize, so only one may be given. These specific
    // checks run before the format tables so that their error codes take precedence.
    if ((hasFixedScale && hasMaxScale))
      throw new ImgException(512);

    // check scale factors
    if ((hasXScale && xScale <= 0) ||
        (hasYScale && yScale <= 0))
      throw new ImgException(502);

    // check gamma values
    if (hasGamma)
    {
      for (int k=0; k < gammas.length; k++)
      {
        // Zero is rejected along with negative gammas.
        if (gammas[k] <= 0.0f)
          throw new ImgException(555);
      }
    }

    // check contrast values
    if (hasContrast)
    {
      for (int k=0; k < contrasts.length; k++)
      {
        if (contrasts[k] < 0.0f)
          throw new ImgException(557);
        else if (contrasts.length == 1 || contrasts.length == 3)
        {
          // Only the 1-value and 3-value forms are percentages capped at 100. The 2-value and
          // 6-value forms only need to be non-negative.
          if (contrasts[k] > 100.0f)
            throw new ImgException(557);
        }
      }
    }

    // check Fixed/Max dimensions
    if ((hasFixedScale || hasMaxScale) &&
        (xSize <= 0 || ySize <= 0))
      throw new ImgException(502);

    // check cut values
    if (hasCut && (x < 0 || y < 0 || width < 0 || height < 0))
      throw new ImgException(545);

    // check input channel values
    if (hasInputChannels)
    {
      for (int k=0; k<inputChannels.length; k++)
      {
        // Channel numbers are 1-based and limited to 1 through 255.
        if (inputChannels[k] <= 0 || inputChannels[k] > 255)
          throw new ImgException(552);
      }
    }

    // check content layout and interleave for consistency
    if (hasInterleave && hasContent &&
        layout != LAYOUT_UNSPEC &&
        layout != interleave)
      throw new ImgException(540);

    // check output compression vs content for inconsist specifications
    if (hasCompression && hasContent)
    {
      // These checks apply only when both compression and content were given. BMP RLE needs 4-bit
      // to 8-bit content.
      if (outputFormat.equals("bmp") &&
          (compression == COMPRESS_BMPRLE) &&
          (bitDepth < 4 || bitDepth > 8))
        throw new ImgException(583);
      // Any RPIX compression other than none needs monochrome content.
      if (outputFormat.equals("rpix") &&
          compression != COMPRESS_NONE &&
          colorSpace != COLORSPACE_MONO)
        throw new ImgException(583);
      // PICT JPEG accepts only 8-bit gray or 24-bit RGB content, and TIFF JPEG below applies the
      // same rule.
      if (outputFormat.equals("pict") &&
          compression == COMPRESS_JPEG &&
          ((bitDepth != 8 || colorSpace != COLORSPACE_GRAY) &&
           (bitDepth != 24 || colorSpace != COLORSPACE_RGB)))
        throw new ImgException(583);
      if (outputFormat.equals("tiff"))
      {
        if (compression == COMPRESS_JPEG &&
            (bitDepth != 8 || colorSpace != COLORSPACE_GRAY) &&
            (bitDepth != 24 || colorSpace != COLORSPACE_RGB))
          throw new ImgException(583);
        // The CCITT codings require monochrome content.
        if ((compression == COMPRESS_FAX3 || compression == COMPRESS_HUFFMAN ||
             compression == COMPRESS_FAX4) && colorSpace != COLORSPACE_MONO)
          throw new ImgException(583);
      }
    }

    // check output compressionQuality vs compression for inconsist settings
    if (hasCompression && hasCompressionQuality &&
        compression != COMPRESS_JPEG)
      throw new ImgException(584);

    // check compression quality numeric specification range
    if (hasCompressionQuality &&
        compressionQuality == QUALITY_NUMERIC_SPEC &&
        (compQualityNumericSpec < 0 || compQualityNumericSpec > 100))
      throw new ImgException(544);

    // check bitdepth versus alpha
    if (bitDepth == 32 && alphaSpec != ALPHA_FULL && alphaSpec != ALPHA_ALL)
      throw new ImgException(541);
    // 32-bit content needs FULL or ALL alpha, and FULL alpha needs 8, 16 or 32 bits. The format
    // tables are consulted only after this, in verifyDestVerbSupport.
    if (alphaSpec == ALPHA_FULL && bitDepth != 8 && bitDepth != 16 &&
        bitDepth != 32)
      throw new ImgException(541);

    // only define these *after* all other command supportability checks
    verifyDestVerbSupport();

  } // End verifyOutputLegal


  /*******************************
   * ADJUST COMMAND GIVEN IMAGE  *
   *******************************/

  /**
   * Adjust the explicit conversion options given the ImageJai contents of
   * the image to be converted.
   */
  public void adjustCvtOptions(RenderedImage sourceRI) throws ImgException
  {
    // Caches the source content string so the compression block below can reuse it.
    String data = null;

    // if there is no content, find the actual content then try to set it
    // walking down the content spec until acceptable
    if (!hasContent)
    {
      try
      {
        // set up parser for contentformat token
        if (data == null)
          data = PropsCore.findContentFormat(sourceRI);
        // parseContent reads only the first token of the description.
        StringParser p = new StringParser(data);

        // make the colorspace content some default
        parseContent(p);

        // validate it
        int level = 0;
        // Each failed validation clears one more content field, in a fixed order: layout, alpha,
        // interpretation, colour space, then the whole content. Any failure of verifyOutputLegal
        // moves one step down, not only content failures. After step 4 the loop ends without
        // checking again.
        while (level < 5)
        {
          try
          {
            verifyOutputLegal();

            // success!
            break;
          }
          catch (ImgException e) // failure, decrement content
          {
            switch(level)
            {
              case 0:
                layout = LAYOUT_UNSPEC;
                break;

              case 1:
                alphaSpec = ALPHA_NONE;
                break;

              case 2:
                pixInterp = PIXINTERP_UNSPEC;
                break;

              case 3:
                colorSpace = COLORSPACE_UNSPEC;
                break;

              // With hasContent false the content checks in verifyOutputLegal no longer apply.
              case 4: // zap entire content
                bitDepth = 0;
                hasContent = false;
                break;
            }

            level++;
          }
        } // end while
      } // end try catch to parse contentformat string
      catch (ImgException e)
      {
        // if we could not find an appropriate content setup, then
        // remove the illegal content choice
        hasContent = false;
      }
    }

    // if there is no compression in place, then there are two cases...
    // 1) output format is different from source format and compressionquality
    //    have not been set, so just punt
    // 2) output format is the same as source format, so simply check the
    //    compression of the source format. if it is compatible with the
    //    output format, then setup the compression variable as needed.
    if (!hasCompression && inputFormat.equals(outputFormat))
    {
      // first, need to check that the new output is compatible with
      // the compression on the incoming format. if it can be, use it.
      // if not, make no assumption - just use defaults which may loose
      // compression fidelity.
      boolean canuse = true;
      // The source compression is reused only when the requested content is identical to the
      // source's. All five fields are saved because parseContent overwrites them, and they are
      // restored whatever the outcome.
      if (hasContent)
      {
        // save previous bitdepth/content setting since parseContent modifies
        int bd = bitDepth;
        int lyt = layout;
        int pit = pixInterp;
        int cs = colorSpace;
        int as = alphaSpec;

        // if no string, extract from image
        try
        {
          // data is already set when the block above fetched the source content.
          if (data == null)
            data = PropsCore.findContentFormat(sourceRI);
          StringParser p = new StringParser(data);
          parseContent(p);

          // the source compression is only usable if the source content
          // matches the requested content
          if (!(bitDepth == bd && layout == lyt && pixInterp == pit &&
                colorSpace == cs && alphaSpec == as))
            canuse = false;
        }
        catch (ImgException e)
        {
          canuse = false;
        }

        // restore the save settings assignments
        bitDepth = bd;
        layout = lyt;
        pixInterp = pit;
        colorSpace = cs;
        alphaSpec = as;
      }

      if (canuse)
      {
        try
        {
          String comp = PropsCore.findCompressionFormat(sourceRI);
          StringParser p = new StringParser(comp);
          // true selects the map that also accepts the progressive and interlaced names, which
          // collapse onto the base compression code.
          parseCompression(p, true);

          // if we get here, validate comp spec in light of any content
          // spec that might have taken place
          verifyOutputLegal();
        }
        catch (ImgException e) // just don't use given compression
        {
          // Both are reset so a rejected source compression leaves no half-set state.
          compression = COMPRESS_NONE;
          hasCompression = false;
        }
      }
    }

    // if there is still no compression and a compressionquality has been
    // specified, disallow it
    if (compression == COMPRESS_NONE && hasCompressionQuality)
    {
      // A quality without any compression gets past verifyOutputLegal, whose 584 check needs
      // hasCompression, so it is caught here.
      throw new ImgException(584);
    }
  }

  /**
   * Adjust the explicit conversion options given the ImageJai contents of
   * the image for wireless.
   */
  public void adjustCvtOptsForWireless(RenderedImage sourceRI)
    throws ImgException
  {
    // Adjust the content as appropriate for wireless. keep as MONO if old
    // content was MONO. otherwise reduce the bits per sample and output
    // alpha if it can.
    String data = null;
    try
    {
      // Fetched up front because both branches need it. Any ImgException in this block clears the
      // content, including an unknown output format raised by hasAlphaSupport.
      data = PropsCore.findContentFormat(sourceRI);

      // if there is no content, find the actual content then try to set it
      // walking down the content spec until acceptable
      if (!hasContent)
      {
        // set up parser for contentformat token
        StringParser p = new StringParser(data);

        // make the colorspace content some default
        parseContent(p);

        // validate it
        int level = 0;
        while (level < 5)
        {
          try
          {
            verifyOutputLegal();

            // success!
            break;
          }
          catch (ImgException e) // failure, decrement content
          {
            switch(level)
            {
              case 0:
                layout = LAYOUT_UNSPEC;
                break;

              case 1:
                alphaSpec = ALPHA_NONE;
                break;

              case 2:
                pixInterp = PIXINTERP_UNSPEC;
                break;

              case 3:
                colorSpace = COLORSPACE_UNSPEC;
                break;

              case 4: // zap entire content
                bitDepth = 0;
                hasContent = false;
                break;

            }

            level++;

          }
        } // end while
      }
      else
      {
        // first, see if alpha channel can be output. if it is an alpha
        // channel and the output format supports it, set the
        // alpha spec to ALL
        if ((ImgUtils.getAlphaType(sourceRI) != ALPHA_NONE) &&
            hasAlphaSupport(outputFormat))
          alphaSpec = ALPHA_ALL;

        // get the incoming bit depth and the bitdepth requested
        // if the requested bitDepth is equal or less than the source,
        // allow the command to proceed as is
        // if the requested bitdepth is greater than the source bitDepth,
        // adjust the content to something standard that makes sense
        int incomingBitDepth;
        // A monochrome source counts as 1 bit whatever its raster holds, so any request above 1
        // bit takes the adjustment path.
        if(data.equalsIgnoreCase("MONOCHROME"))
        {
          incomingBitDepth = 1;
        }
        else
        {
          incomingBitDepth = ImgUtils.inputBitDepth(sourceRI);
        }
        int requestedBitDepth = bitDepth;
        // Only a request deeper than the source is adjusted. For example, an 8-bit gray source
        // with 24BITRGB requested is rebuilt from the source content, keeping RGB, and then
        // validated.
        if (incomingBitDepth < requestedBitDepth)
        {
          // parseContent below replaces depth, layout, interpretation, colour space and alpha with
          // the source's values. These copies keep the request for the restore step.
          int origContent = requestedBitDepth;
          int origLayout = layout;
          int origInterp = pixInterp;
          int origColorSpace = colorSpace;
          int origAlpha = alphaSpec;

          // take the source content and check whether it is supported by
          // the requested output format; if not, adjust it below
          StringParser p = new StringParser(data);

          // make the colorspace content some default
          parseContent(p);

          // keep the requested colorspace when going from GRAY to RGB or
          // from MONO to GRAY/RGB
          if ((origColorSpace == COLORSPACE_GRAY &&
               colorSpace == COLORSPACE_RGB) ||
              origColorSpace == COLORSPACE_MONO &&
              (colorSpace == COLORSPACE_GRAY ||
               colorSpace == COLORSPACE_RGB))
            colorSpace = origColorSpace;

          // validate it
          int level = 0;
          // Four steps: round the depth, settle alpha, force JPEG-friendly content, then restore
          // the request. The loop ends after the restore without validating again, so the original
          // request stands.
          while (level < 4)
          {
            try
            {
              verifyOutputLegal();

              // success!
              break;
            }
            catch (ImgException e) // failure, decrement content
            {
              switch(level)
              {
                case 0:
                  // Depth 2 becomes 4, and anything above 4, including 24, becomes 8. Depths 1 and
                  // 4 are unchanged.
                  if (bitDepth == 2)
                    bitDepth = 4;
                  else if (bitDepth > 4)
                    bitDepth = 8;
                  break;

                // alphaSpec < ALPHA_NONE means FULL or PIXEL. ALPHA_ALL (3) takes the else branch
                // and is dropped.
                case 1:
                  // with alpha output, a 4-bit content is raised to 8 bits
                  // if at least 8 bits were requested; otherwise drop
                  // the alpha output
                  if (alphaSpec < ALPHA_NONE &&
                      (bitDepth == 4 && requestedBitDepth >= 8))
                    bitDepth = 8;
                  else
                    alphaSpec = ALPHA_NONE;
                  break;

                case 2:
                  // The JPEG row allows only 8-bit gray or 24-bit RGB, so shallow content becomes
                  // 8-bit direct, and MONO becomes GRAY.
                  if (outputFormat.equals("jpeg") && bitDepth <= 8)
                  {
                    bitDepth = 8;
                    pixInterp = PIXINTERP_DIRECT;
                    if (colorSpace == COLORSPACE_MONO)
                      colorSpace = COLORSPACE_GRAY;
                  }
                  break;

                case 3: // restore the original content
                  bitDepth = origContent;
                  layout = origLayout;
                  pixInterp = origInterp;
                  colorSpace = origColorSpace;
                  alphaSpec = origAlpha;
                  break;

              }

              level++;

            }
          } // end while
        }
      }
    } // end try catch to parse contentformat string
    catch (ImgException e)
    {
      // if we could not find an appropriate content setup, then
      // remove the illegal content choice
      hasContent = false;
    }

    // if there is no compression in place, then there are two cases...
    // 1) output format is different from source format and compressionquality
    //    have not been set, so just punt
    // 2) output format is the same as source format, so simply check the
    //    compression of the source format. if it is compatible with the
    //    output format, then setup the compression variable as needed.
    if (!hasCompression && inputFormat.equals(outputFormat))
    {
      // first, need to check that the new output is compatible with
      // the compression on the incoming format. if it can be, use it.
      // if not, make no assumption - just use defaults which may loose
      // compression fidelity.
      boolean canuse = true;
      // Unlike adjustCvtOptions, alpha is left out of the comparison below.
      if (hasContent)
      {
        // save previous bitdepth/content setting since parseContent modifies
        int bd = bitDepth;
        int lyt = layout;
        int pit = pixInterp;
        int cs = colorSpace;
        int as = alphaSpec;

        // if no string, extract from image
        try
        {
          if (data == null)
            data = PropsCore.findContentFormat(sourceRI);
          StringParser p = new StringParser(data);
          parseContent(p);

          // the source compression is only usable if the source content
          // matches the requested content (alpha is not compared)
          if (!(bitDepth == bd && layout == lyt && pixInterp == pit &&
                colorSpace == cs))
            canuse = false;
        }
        catch (ImgException e)
        {
          canuse = false;
        }

        // restore the save settings assignments
        bitDepth = bd;
        layout = lyt;
        pixInterp = pit;
        colorSpace = cs;
        alphaSpec = as;
      }

      if (canuse)
      {
        try
        {
          String comp = PropsCore.findCompressionFormat(sourceRI);
          StringParser p = new StringParser(comp);
          parseCompression(p, true);


          // if we get here, validate comp spec in light of any content
          // spec that might have taken place
          verifyOutputLegal();
        }
        catch (ImgException e) // just don't use given compression
        {
          compression = COMPRESS_NONE;
          hasCompression = false;
        }
      }
    }

    // if there is still no compression and a compressionquality has been
    // specified, disallow it
    if (compression == COMPRESS_NONE && hasCompressionQuality)
    {
      throw new ImgException(584);
    }
  }

  /****************
   *  ENCODE PARAM *
   *****************/

  /**
   * Set up the encode parameters based on the content of this command
   */
  public void setupEncodeParam() throws ImgException
  {
    // set up variables to create encode params based on outputFormat, etc.
    // for now, only do non-standard encodes
    if      (outputFormat.equals("bmp"))
    {
      // top-down scanlines with RLE compression are not supported
      if (hasCompression && COMPRESS_BMPRLE == compression &&
          hasScanlineOrder && SCANLINE_ORDER_NORMAL == scanlineOrder)
          throw new ImgException(583);

      // Params are created only on demand, so encParam stays null when no option applies and the
      // codec uses its defaults.
      BMPEncodeParam p = null;

      // compression
      if (hasCompression)
      {
        if (p == null) p = new BMPEncodeParam();
        // Any compression other than BMPRLE, such as NONE, writes uncompressed data.
        p.setCompressed(compression == COMPRESS_BMPRLE);
      }

      // orientation (scanline order)
      if (hasScanlineOrder)
      {
        if (p == null) p = new BMPEncodeParam();
        p.setTopDown(scanlineOrder == SCANLINE_ORDER_NORMAL);
      }

      encParam = p;

    }
    else if (outputFormat.equals("tga"))
    {
      TGAFEncodeParam p = null;

      // compression
      if (hasCompression)
      {
        if (p == null) p = new TGAFEncodeParam();
        p.setCompressed(compression == COMPRESS_TARGARLE);
      }

      encParam = p;
    }
    else if (outputFormat.equals("ras"))
    {
      RASFEncodeParam p = null;

      // compression
      if (hasCompression)
      {
        if (p == null) p = new RASFEncodeParam();
        p.setCompressed(compression == COMPRESS_SUNRLE);
      }

      encParam = p;
    }
    else if (outputFormat.equals("pbm") || outputFormat.equals("pgm") ||
             outputFormat.equals("ppm") || outputFormat.equals("pnm"))
    {
      PNMEncodeParam p = null;

      // compression
      if (hasCompression)
      {
        p = new PNMEncodeParam();
        // RAW selects raw (binary) output; ASCII gives setRaw(false).
        p.setRaw(compression == COMPRESS_RAW);
      }

      encParam = p;
    }
    else if (outputFormat.equals("pict"))
    {
      PICTEncodeParam p = null;

      if (hasCompression)
      {
        p = new PICTEncodeParam();
        // Only PackBits and JPEG set a code. The numeric quality spec has no case below because
        // the PICT row of compQualitySupport rejects it earlier.
        switch(compression)
        {
          case COMPRESS_PACKBITS:  p.setCompression(1);  break;
          case COMPRESS_JPEG: p.setCompression(2); break;
        }
      }

      if (hasCompressionQuality)
      {
        if (p == null) p = new PICTEncodeParam();
        switch(compressionQuality)
        {
          case QUALITY_MAX_INTEGRITY:  p.setCompressionQuality("MAXINTEGRITY");  break;
          case QUALITY_LOW_COMP: p.setCompressionQuality("LOWCOMP"); break;
          case QUALITY_MED_COMP: p.setCompressionQuality("MEDCOMP"); break;
          case QUALITY_HIGH_COMP: p.setCompressionQuality("HIGHCOMP"); break;
          case QUALITY_MAX_COMP_RATIO: p.setCompressionQuality("MAXCOMPRATIO"); break;
        }
      }

      encParam = p;
    }
    else if (outputFormat.equals("tiff"))
    {
      TIFFEncodeParam p = null;

      // set up code compression (TIFF compression tag values)
      if (hasCompression)
      {
        p = new TIFFEncodeParam();
        // These are TIFF Compression tag codes: 1 none, 2 CCITT modified Huffman, 3 Group 3 fax, 4
        // Group 4 fax, 5 LZW, 7 JPEG, 32773 PackBits, 32946 Deflate. LZWHDIFF is LZW with the
        // horizontal differencing predictor. Compressions without a case leave the param's own
        // setting.
        switch(compression)
        {
          case COMPRESS_NONE:  p.setCompression(1);  break;
          case COMPRESS_JPEG:  p.setCompression(7);  break;
          case COMPRESS_LZW:  p.setCompression(5);  break;
          case COMPRESS_LZWHDIFF:  p.setCompression(5);
                                p.setHDiffPredictor(true);  break;
          case COMPRESS_HUFFMAN:  p.setCompression(2);  break;
          case COMPRESS_FAX3:  p.setCompression(3);  break;
          case COMPRESS_FAX4:  p.setCompression(4);  break;
          case COMPRESS_PACKBITS:  p.setCompression(32773);  break;
          case COMPRESS_DEFLATE:  p.setCompression(32946);  break;
        }
      }

      // data organization
      if (hasTiling)
      {
        if (p == null) p = new TIFFEncodeParam();
        p.setWriteTiled(true);
      }

      if (hasCompressionQuality)
      {
        if (p == null) p = new TIFFEncodeParam();
        switch(compressionQuality)
        {
          // Keywords map to fixed qualities: 0.95, 0.75, 0.5, 0.3 and 0.15. A numeric spec is
          // scaled, so 80 gives 0.8. verifyOutputLegal keeps it within 0 to 100, so the result
          // stays within 0.0 to 1.0.
          case QUALITY_MAX_INTEGRITY:  p.setCompressionQuality(0.95f);  break;
          case QUALITY_LOW_COMP: p.setCompressionQuality(0.75f); break;
          case QUALITY_MED_COMP: p.setCompressionQuality(0.5f); break;
          case QUALITY_HIGH_COMP: p.setCompressionQuality(0.3f); break;
          case QUALITY_MAX_COMP_RATIO: p.setCompressionQuality(0.15f); break;
          case QUALITY_NUMERIC_SPEC: p.setCompressionQuality(compQualityNumericSpec / 100.0f); break;
        }
      }

      encParam = p;
    }
    else if (outputFormat.equals("jpeg") &&
             ImageCodec.getCodec("jpeg").getClass().getName().startsWith("oracle"))
    {
      // Reached only when the registered "jpeg" codec's class name starts with "oracle".
      // Otherwise, and for formats with no branch here, encParam keeps its previous value.
      JPEGEncodeParam p = null;

      if (hasCompressionQuality)
      {
        p = new JPEGEncodeParam();
        switch(compressionQuality)
        {
          case QUALITY_MAX_INTEGRITY:  p.setQuality(0.95f);  break;
          case QUALITY_LOW_COMP: p.setQuality(0.75f); break;
          case QUALITY_MED_COMP: p.setQuality(0.5f); break;
          case QUALITY_HIGH_COMP: p.setQuality(0.3f); break;
          case QUALITY_MAX_COMP_RATIO: p.setQuality(0.15f); break;
          case QUALITY_NUMERIC_SPEC: p.setQuality(compQualityNumericSpec / 100.0f); break;
        }
      }

      encParam = p;
    }
    else if (outputFormat.equals("rpix"))
    {
      // Fax output in RPIX needs BIP data, normal pixel and scanline order and no channelorder
      // verb. Any of these set, even channelorder=RGB, is rejected with 583.
      boolean tryRLE = false;
      RPIXEncodeParam p = null;

      // compression
      if (hasCompression)
      {
        if (p == null) p = new RPIXEncodeParam();
        switch(compression)
        {
          case COMPRESS_FAX3:
            tryRLE = true;
            p.setCompression(RPIXEncodeParam.COMPRESSION_FAX3);
            break;
          case COMPRESS_FAX4:
            tryRLE = true;
            p.setCompression(RPIXEncodeParam.COMPRESSION_FAX4);
            break;
          default:
            p.setCompression(RPIXEncodeParam.COMPRESSION_NONE);
            break;
        }
      }

      // channel order
      if (hasChannelOrder)
      {
        if (p == null) p = new RPIXEncodeParam();
        // Reading the inline comments, each argument is the 1-based slot of red, green and blue in
        // turn. For example GBR puts red third, green first and blue second, giving 3,1,2.
        switch(channelOrder)
        {
          case ORDER_RGB:
            p.setChannels(1,2,3); break;    // R G B
          case ORDER_RBG:
            p.setChannels(1,3,2); break;    // R B G
          case ORDER_GRB:
            p.setChannels(2,1,3); break;    // G R B
          case ORDER_GBR:
            p.setChannels(3,1,2); break;    // G B R
          case ORDER_BRG:
            p.setChannels(2,3,1); break;    // B R G
          case ORDER_BGR:
            p.setChannels(3,2,1); break;    // B G R
        }
      }

      // pixel order
      if (hasPixelOrder)
      {
        if (p == null) p = new RPIXEncodeParam();
        switch(pixelOrder)
        {
          case PIXEL_ORDER_NORMAL:
            p.setPixelOrder(RPIXEncodeParam.PIXEL_ORDER_NORMAL); break;
          case PIXEL_ORDER_REVERSE:
            p.setPixelOrder(RPIXEncodeParam.PIXEL_ORDER_REVERSE); break;
        }
      }

      // scanline order
      if (hasScanlineOrder)
      {
        if (p == null) p = new RPIXEncodeParam();
        switch(scanlineOrder)
        {
          case SCANLINE_ORDER_NORMAL:
            p.setScanlineOrder(RPIXEncodeParam.SCANLINE_ORDER_NORMAL); break;
          case SCANLINE_ORDER_INVERSE:
            p.setScanlineOrder(RPIXEncodeParam.SCANLINE_ORDER_INVERSE); break;
        }
      }

      // interleave
      // LAYOUT_BIP LAYOUT_BIL LAYOUT_BSQ LAYOUT_UNSPEC
      if (hasContent || hasInterleave)
      {
        if (p == null) p = new RPIXEncodeParam();
        int interp = layout;
        // Layout from the content spec wins, and the interleave verb is used only when layout is
        // unspecified. This mixes the two constant sets, which works only because
        // INTERLEAVE_BIP/BIL/BSQ and LAYOUT_BIP/BIL/BSQ share the values 0, 1 and 2.
        // verifyOutputLegal and the fax check below rely on the same equality.
        if (hasInterleave & layout == LAYOUT_UNSPEC)
          interp = interleave;
        // LAYOUT_UNSPEC (3) falls to the default and is written as BIP.
        switch(interp)
        {
          case LAYOUT_BIP: p.setInterleave(RPIXEncodeParam.INTERLEAVE_BIP); break;
          case LAYOUT_BIL: p.setInterleave(RPIXEncodeParam.INTERLEAVE_BIL); break;
          case LAYOUT_BSQ: p.setInterleave(RPIXEncodeParam.INTERLEAVE_BSQ); break;
          default: p.setInterleave(RPIXEncodeParam.INTERLEAVE_BIP); break;
        }
      }

      // fax encoding with either planar interleaving, channel order,
      // or non standard pixel or scanline ordering will fail. This boolean
      // predicate verifies this.
      if (tryRLE &&
          ((hasContent && (layout == LAYOUT_BIL || layout == LAYOUT_BSQ)) ||
           (hasInterleave && (interleave == LAYOUT_BIL || interleave == LAYOUT_BSQ))||
           hasChannelOrder || (hasPixelOrder && pixelOrder == PIXEL_ORDER_REVERSE) ||
           (hasScanlineOrder && scanlineOrder == SCANLINE_ORDER_INVERSE)))
        throw new ImgException(583);

      // job done
      encParam = p;
    }

    // print the values if tracing
    if (debugPrinter.willPrint())
      print(System.out);
  }

  /**
   * Set up metadata for output: resolution, and the bit depth for PNG.
   */
  public void encodeMetadata(RenderedImage sourceRI)
  {
    // get source metadata
    float xres = 0.0f, yres = 0.0f;
    String units = "";  // none: the resolution is in pixels per unit

    // A missing or undefined property leaves the resolution at 0. When both axes are 0, no
    // resolution is written for any format.
    Object prop = sourceRI.getProperty("x_pixels_per_unit");
    if (null != prop && Image.UndefinedProperty != prop)
      xres = ((Float)prop).floatValue();

    prop = sourceRI.getProperty("y_pixels_per_unit");
    if (null != prop && Image.UndefinedProperty != prop)
      yres = ((Float)prop).floatValue();

    prop = sourceRI.getProperty("pixel_units");
    if (null != prop && Image.UndefinedProperty != prop)
      units = (String)prop;

    if (outputFormat.equals("bmp"))
    {
      BMPEncodeParam p = null;

      if (xres != 0 || yres != 0)
      {
        // An existing encParam from setupEncodeParam is extended rather than replaced, so its
        // compression settings survive.
        if (p == null)
          if (encParam != null)
            p = (BMPEncodeParam)encParam;
          else
            p = new BMPEncodeParam();

        // in the off chance that there are no units, this check is necessary
        try 
        {
          float[] res = new float[2];
          res[0] = ImgUtils.convertUnits(xres, "meter", units);
          res[1] = ImgUtils.convertUnits(yres, "meter", units);
          // The cast truncates, so 2834.6 becomes 2834.
          p.setResolution((int)res[0], (int)res[1]);
          encParam = p;
        }
        catch (IllegalArgumentException e) { /* no resolution info saved */ }
      }
    }
    else if (outputFormat.equals("png"))
    {
      PNGEncodeParam p = null;
      // set the bit depth based on the input
      if (ImgUtils.imBitDepth(sourceRI) == 4)
      {
        // Only a 4-bit source gets an explicit PNG depth. Other depths keep whatever the param
        // already holds.
        if (p == null)
          if (encParam != null)
            p = (PNGEncodeParam)encParam;
          else
            p = PNGEncodeParam.getDefaultEncodeParam(sourceRI);
        p.setBitDepth(ImgUtils.imBitDepth(sourceRI));
        encParam = p;
      }

      if (xres != 0 || yres != 0)
      {
        if (p == null)
          if (encParam != null)
            p = (PNGEncodeParam)encParam;
          else
            p = PNGEncodeParam.getDefaultEncodeParam(sourceRI);

        // in the off chance that there are no units, this check is necessary
        try 
        {
          float[] res = new float[2];
          res[0] = ImgUtils.convertUnits(xres, "meter", units);
          res[1] = ImgUtils.convertUnits(yres, "meter", units);
          // The values were requested in meters because PNG unit specifier 1 is the meter.
          p.setPhysicalDimension((int)res[0], (int)res[1], 1);
          encParam = p;
        }
        catch (IllegalArgumentException e) { /* no resolution info saved */ }
      }
    }
    else if (outputFormat.equals("tiff"))
    {
      TIFFEncodeParam p = null;

      if (xres != 0 || yres != 0)
      {
        if (p == null)
          if (encParam != null)
            p = (TIFFEncodeParam)encParam;
          else
            p = new TIFFEncodeParam();

        // convert to inches/cm if possible, else leave in original units
        units = units.toLowerCase();
        // The unit tests use startsWith, so "inches" and "centimeters" match too. In the TIFF
        // ResolutionUnit values below, 2 is inch, 3 is centimeter and 1 is no absolute unit.
        if      (units.startsWith("inch"))
        {
          p.setResolution(xres, yres);
          p.setResolutionUnit(2);
        }
        else if (units.startsWith("centimeter"))
        {
          p.setResolution(xres, yres);
          p.setResolutionUnit(3);
        }
        else if (units.startsWith("meter"))
        {
          // Meters are converted to centimeters so unit 3 can be used.
          p.setResolution(ImgUtils.convertUnits(xres, "centimeter", units),
                          ImgUtils.convertUnits(yres, "centimeter", units));
          p.setResolutionUnit(3);
        }
        else try
        {
          // Any other unit is tried as inches. If the conversion is refused, the raw pixels per
          // unit are written with unit 1.
          p.setResolution(ImgUtils.convertUnits(xres, "inch", units),
                          ImgUtils.convertUnits(yres, "inch", units));
          p.setResolutionUnit(2);
        }
        catch (IllegalArgumentException e)
        {
          // write as units, but pixels/unit
          p.setResolution(xres, yres);
          p.setResolutionUnit(1);
        }

        // set param
        encParam = p;
      }
    }
    else if (outputFormat.equals("jpeg") &&
             ImageCodec.getCodec("jpeg").getClass().getName().startsWith("oracle"))
    {
      JPEGEncodeParam p = null;

      if (xres != 0 || yres != 0)
      {
        if (p == null)
          if (encParam != null)
            p = (JPEGEncodeParam)encParam;
          else
            p = new JPEGEncodeParam();

        // convert to inches/cm if possible, else leave in original units
        units = units.toLowerCase();
        // JFIF density units: 1 is dots per inch, 2 dots per centimeter, 0 no unit (aspect ratio
        // only). Densities are truncated to int, so 72.9 becomes 72.
        if      (units.startsWith("inch"))
        {
          p.setDensity((int)xres, (int)yres);
          p.setDensityUnit(1);
        }
        else if (units.startsWith("centimeter"))
        {
          p.setDensity((int)xres, (int)yres);
          p.setDensityUnit(2);
        }
        else if (units.startsWith("meter"))
        {
          // Per meter to per centimeter. For example 3779.5 per meter gives 37.795, truncated to
          // 37.
          p.setDensity((int)(xres/100), (int)(yres/100));
          p.setDensityUnit(2);
        }
        else try
        {
          p.setDensity((int)ImgUtils.convertUnits(xres, "inch", units),
                       (int)ImgUtils.convertUnits(yres, "inch", units));
          p.setDensityUnit(1);
        }
        catch (IllegalArgumentException e)
        {
          // write as units, but pixels/unit
          p.setDensity((int)xres, (int)yres);
          p.setDensityUnit(0);
        }

        // set param
        encParam = p;
      }
    }
  }

  /***************
   * QUERY STATE *
   ***************/

  /**
   * return true if the multi part verb tparams has been set, with
   * that value along with the passed mask specifies the defined mask value
   * @param mask - bit mask to check and match
   */
  public boolean hasTParams(int mask)
  {
    // Fields whose selected value is 0, such as ITERATIVE, BILINEAR or quantize QUICK, read as
    // false here, the same as when tparams was never given.
    if (hasTParams)
      return (tParams & mask) != 0;
    else
      return false;
  }

  /**
   * return the tparams bits selected by the mask, or 0 if tparams
   * has not been set
   * @param mask - bit mask to check and match
   */
  public int getTParams(int mask)
  {
    if (hasTParams)
      return this.tParams & mask;
    else
      return 0;
  }

  /**
   * return the tparams field selected by the mask, shifted down to the
   * lowest bit of the mask, or 0 if tparams has not been set
   * @param mask - bit mask to check and match
   */
  private int getTParamsField(RenderedImage im, int mask)
  {
    // Returns the masked field shifted down to its lowest mask bit. For example, with mask
    // TPARAMS_SCALE_INTERP (0x1C) and tParams 0x0C, the value is 0x0C, the lowest mask bit is bit
    // 2, and the result is 3 (BICUBIC2). Only bits 0 to 23 are scanned, so a mask starting higher
    // gives 0.
    if (hasTParams)
    {
      int value = tParams & mask;

      if (value == 0)
        return 0;
      else
      {
        for (int k=0; k<24; k++)
        {
          if (((mask >>> k) & 1) == 1)
            return value >>> k;
        }

        return 0;
      }
    }
    else
      return 0;
  }

  /**
   * Prints parsed command nicely.  Mostly for debugging.
   */
  void print(PrintStream p)
  {
    p.println("Command: "+command);
    p.println("_ parsed as:");

    if (parsedFormat != null)
    {
    p.println("_   format: "+parsedFormat+
                          " ("+outputFormat+")");
    }

    if (hasCut)
    {
      p.println("_      cut: "+x+", "+y +
                         "   "+width+", "+height);
    }
    if (hasXScale || hasYScale)
    {
      p.println("_    scale: "+xScale+", "+yScale);
    }
    if (hasFixedScale)
    {
      p.println("_    fixed: "+xSize+", "+ySize);
    }
    if (hasMaxScale)
    {
      p.println("_      max: "+xSize+", "+ySize);
    }
    if (hasContent)
    {
      if ((COLORSPACE_MONO) == colorSpace)
        p.println("_  content: MONOCHROME");
      else
      {
        String temp = bitDepth+"BIT";
        switch(layout)
        {
          case LAYOUT_BIP: temp+="BIP"; break;
          case LAYOUT_BIL: temp+="BIL"; break;
          case LAYOUT_BSQ: temp+="BSQ"; break;
        }
        switch(pixInterp)
        {
          case PIXINTERP_LUT: temp+="LUT"; break;
          case PIXINTERP_DIRECT: temp+="DRCT"; break;
        }
        switch(colorSpace)
        {
          case COLORSPACE_GRAY: temp+="GRAY"; break;
          case COLORSPACE_RGB: temp+="RGB"; break;
        }
        switch(alphaSpec)
        {
          case ALPHA_FULL: temp+="A"; break;
          case ALPHA_PIXEL: temp+="T"; break;
        }

        p.println("_  content: "+temp);
      }
    }
    if (hasCompression)
    {
      p.println("_ compress: "+mapIntToString(compressionMap, compression));
    }
    if (hasCompressionQuality)
    {
      p.println("_  quality: "+mapIntToString(compQualMap, compressionQuality));
    }
    if (hasChannelOrder)
    {
      p.println("_    order: "+mapIntToString(channelOrderMap, channelOrder));
    }
    if (hasInputChannels)
    {
      String s = ""+inputChannels[0];
      if (inputChannels.length > 1)
      {
        s=s+" "+inputChannels[1] + " "+inputChannels[2];
      }
      p.println("_ channels: "+s);
    }
    if (hasInterleave)
    {
      p.println("interleave: "+mapIntToString(interleaveMap, interleave));
    }
    if (hasPixelOrder)
    {
      p.println("_ pixelOrd: "+mapIntToString(pixelOrderMap, pixelOrder));
    }
    if (hasScanlineOrder)
    {
      p.println("_scanlineO: "+mapIntToString(scanlineOrderMap, scanlineOrder));
    }
    if (hasQuantizeMethod)
    {
      p.print("_ quantize: "+mapIntToString(quantizeMethodMap,quantizeMethod));
      if (hasQuantizeArgument)
        p.println(",  argument: "+quantizeArgument);
      else
        p.println();
    }
    if (hasPageNum)
    {
      p.println("_   page #: "+pageNum);
    }
    if (hasRotation)
    {
      p.println("_ rotation: "+rotation);
    }
    if (hasGamma)
    {
      if (gammas.length == 1)
      {
        p.println("_    gamma: 1/" + gammas[0]);
      }
      else
      {
        p.println("_    gamma: 1/" + gammas[0] + ", 1/" + gammas[1] + ", 1/" + gammas[2]);
      }
    }
    if (hasContrast)
    {
      if (contrasts.length == 1)
      {
        p.println("_ contrast: " + contrasts[0] + "%");
      }
      else if (contrasts.length == 3)
      {
        p.println("_ contrast: red " + contrasts[0] + "%, green " + contrasts[1] + "%, blue" + contrasts[2] + "%");
      }
      else if (contrasts.length == 2)
      {
        p.println("_ contrast: (" + contrasts[0] + ", " + contrasts[1] + ")");
      }
      else if (contrasts.length == 6)
      {
        p.println("_ contrast: red (" + contrasts[0] + ", " + contrasts[1] +
                                "), green (" + contrasts[2] + ", " + contrasts[3] + 
                                "), blue (" + contrasts[4] + ", " + contrasts[5] +
                                ")");
      }
      else
      {
        p.println("_ contrast: ILLEGAL SETTING");
      }
    }
    if (hasFlip)
    {
      p.println("flipped");
    }
    if (hasMirror)
    {
      p.println("mirrored");
    }
    if (hasTiling)
    {
      p.println("tiled");
    }
    if (hasDiagnostics)
    {
      p.println("diagnostics level " + diagnosticsLevel);
    }
    if (hasTParams)
    {
      p.println("tuning params = "+tParams+" (0x"+
                Integer.toString(tParams,16)+")");
    }

  } // end print


  /**********************************
   *  GROUP COMPRESS FORMAT VERBS *
   **********************************/

  /**
   * Take a "fileformat" argument and set the internal codec format
   * to match in source/sink varaibles
   */
  private void parseFileFormat(StringParser s) throws ImgException
  {
    // read next token and convert to usable codec name
    parsedFormat = s.nextToken(", ").toUpperCase(Locale.US);
    // parsedFormat keeps the user's spelling for print, and outputFormat holds the codec name.
    outputFormat = Codecs.fileFormatToCodecName(parsedFormat);

    // if no compression, set default given this value
    if (!hasCompression)
    {
      // A default compression is set only when none was given yet, and a later compressionformat
      // verb replaces it. The default also lets compressionquality with JPEG pass the 584 check.
      if (outputFormat.equals("jpeg"))
      {
        hasCompression = true;
        compression = COMPRESS_JPEG;
      }
      else if (outputFormat.equals("cals"))
      {
        hasCompression = true;
        compression = COMPRESS_FAX4;
      }
      else if (outputFormat.equals("gif"))
      {
        hasCompression = true;
        compression = COMPRESS_GIFLZW;
      }
      else if (outputFormat.equals("png"))
      {
        hasCompression = true;
        compression = COMPRESS_DEFLATE;
      }
    }

  }

  /**
   * Take a "pageNum" argument and set the page number to use.
   */
  private void parsePageNum(StringParser s) throws ImgException
  {
    // read integer and store as page number
    pageNum = s.nextInteger();

    // check range of value
    if (pageNum < 0)
      throw new ImgException(546);

    // set has flag
    hasPageNum = true;
  }

  /**
   * Take a "rotate" argument with one floating point value
   */
  private void parseRotation(StringParser s) throws ImgException
  {
    try
    {
      rotation = s.nextFloat();
    }
    catch (ImgException e)
    {
      // Error 530 from StringParser is taken to mean no number was found and is translated into
      // the verb's own code. Every parse method below follows this pattern.
      if (e.getErrorCode() == 530)
        throw new ImgException(553);
      else
        throw e;
    }

    // make sure there isn't extra garbage after the first number
    try
    {
      // Success requires that no further number follows. A second number gives 554.
      s.skip(" ,").nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        hasRotation = true;
        return;
      }
      else
        throw e;
    }
    throw new ImgException(554);
  }

  /**
   * Take a "gamma" argument.  One (monochrome) or three numbers (RGB)
   * may be provided.
   */
  private void parseGamma(StringParser s) throws ImgException
  {
    float temp;
    float[] tempGammas = new float[3];
    int count = 0;

    try
    {
      // Reads at most three values and stops at the first non-number, hence the empty catch.
      for (int i = 0; i < tempGammas.length; i++)
      {
        temp = s.skip(" ,").nextFloat();
        tempGammas[count++] = temp;
      }
    }
    catch (ImgException e) { }

    // Two values are rejected, and a fourth number is caught below with 556.
    if (count == 0 || count == 2)
    {
      throw new ImgException("Must specify 1 or 3 gamma values", 556);
    }

    // make sure there isn't extra garbage after first set of numbers
    try
    {
      temp = s.skip(" ,").nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        gammas = new float[count];
        for (int i = 0; i < count; i++)
        {
          gammas[i] = tempGammas[i];
        }
        hasGamma = true;
        return;
      }
      else
        throw e;
    }
    throw new ImgException(556);
  }

  /**
   * Take a "contrast" argument.  One, two, three or six numbers may be
   * provided.
   */
  private void parseContrast(StringParser s) throws ImgException
  {
    float temp;
    float[] tempContrasts = new float[6];
    int count = 0;

    try
    {
      for (int i = 0; i < tempContrasts.length; i++)
      {
        temp = s.skip(" ,").nextFloat();
        tempContrasts[count++] = temp;
      }
    }
    catch (ImgException e) { }

    // Valid counts are 1, 2, 3 or 6.
    if (count == 0 || count == 4 || count == 5)
    {
      throw new ImgException("Must specify 1, 2, 3 or 6 contrast values", 558);
    }

    // make sure there isn't extra garbage after first set of numbers
    try
    {
      temp = s.skip(" ,").nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        contrasts = new float[count];
        for (int i = 0; i < count; i++)
        {
          contrasts[i] = tempContrasts[i];
        }
        hasContrast = true;
        return;
      }
      else
        throw e;
    }
    throw new ImgException(558);
  }

  /**
   * Take a "cut" argument with four integer values
   */
  private void parseCut(StringParser s) throws ImgException
  {
    // read out the four values
    try
    {
      // Values are read in the order x, y, width, height. A missing value gives 505 and a fifth
      // number gives 506.
      x = s.nextInteger();
      y = s.skip(" ,").nextInteger();
      width = s.skip(" ,").nextInteger();
      height = s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(505);
      else
        throw e;
    }

    // make sure there isn't extra garbage after the 4 numbers
    try
    {
      s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        hasCut = true;
        return;
      }
      else
        throw e;
    }
    throw new ImgException(506);
  }

  /**
   * Take a "scale" argument with one floating point value
   */
  private void parseScale(StringParser s) throws ImgException
  {
    // make sure that neither x nor y scale has already been set
    if (hasXScale || hasYScale)
      throw new ImgException(512);

    // read out the X value
    try
    {
      // One value sets both axes and blocks any xscale or yscale, in either order, with 512.
      xScale = s.nextFloat();
      yScale = xScale;
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(502);
      else
        throw e;
    }

    // check for the existence of the second value
    try
    {
      s.skip(" ,").nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        // detected no second value, so set has flags
        hasXScale = true;
        hasYScale = true;
        return;
      }
      else
        throw e;
    }
    // we got a second scale value, so throw an exception
    throw new ImgException(514);
  }

  /**
   * Take a "xscale" argument with one floating point value
   */
  private void parseXScale(StringParser s) throws ImgException
  {
    // make sure that the x scale has not already been set
    if (hasXScale)
      throw new ImgException(512);

    // read out the value
    try
    {
      xScale = s.nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(502);
      else
        throw e;
    }

    // check for the existence of another value
    try
    {
      s.skip(" ,").nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        // detected no extra value, so set has flag
        hasXScale = true;
        return;
      }
      else
        throw e;
    }
    // we got a second scale value, so throw an exception
    throw new ImgException(514);

  }

  /**
   * Take a "yscale" argument with one floating point value
   */
  private void parseYScale(StringParser s) throws ImgException
  {
    // make sure that the y scale has not already been set
    if (hasYScale)
      throw new ImgException(512);

    // read out the value
    try
    {
      yScale = s.nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(502);
      else
        throw e;
    }

    // check for the existence of another value
    try
    {
      s.skip(" ,").nextFloat();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        // detected no extra value, so set the has flag
        hasYScale = true;
        return;
      }
      else
        throw e;
    }
    // we got a second scale value, so throw an exception
    throw new ImgException(514);
  }

  /**
   * Take a "fixedScale" argument with two integer values
   */
  private void parseFixedScale(StringParser s) throws ImgException
  {
    // read out the two values
    try
    {
      xSize = s.nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(502);
      else
        throw e;
    }
    try
    {
      // A missing second size gives 513.
      ySize = s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(513);
      else
        throw e;
    }

    // make sure there isn't extra garbage after the two numbers
    try
    {
      s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        hasFixedScale = true;
        return;
      }
      else
        throw e;
    }
    throw new ImgException(514);

  }

  /**
   * Take a "maxScale" argument with two integer values
   */
  private void parseMaxScale(StringParser s) throws ImgException
  {
    // read out the two values
    try
    {
      // Shares xSize and ySize with fixedscale, and verifyOutputLegal rejects giving both.
      xSize = s.nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(502);
      else
        throw e;
    }
    try
    {
      ySize = s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
        throw new ImgException(513);
      else
        throw e;
    }

    // make sure there isn't extra garbage after the two numbers
    try
    {
      s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        hasMaxScale = true;
        return;
      }
      else
        throw e;
    }
    throw new ImgException(514);
  }

  /**
   * Parse out information about the content of the output data.  (bitdepth,
   * layout, and pixel interpretation)
   */
  private void parseContent(StringParser s) throws ImgException
  {
    // create a new parser for the contentFormat token
    String token = s.nextToken(", ");
    StringParser t = new StringParser(token);

    // check the beginning of the content format for "monochrome..."
    if (t.nextPattern(new String[] {"monochrome", ""}) == 0)
    {
      // The monochrome form fixes depth 1 and leaves alphaSpec untouched.
      bitDepth = 1;
      colorSpace = COLORSPACE_MONO;
      pixInterp = PIXINTERP_UNSPEC;  // directness is immaterial
      layout = LAYOUT_UNSPEC;
      hasContent = true;
      return;
    }

    // grab bit depth, then whether bit mapped or not, then layout,
    // then interp, then color space.
    try
    {
      bitDepth = t.nextInteger();              // grab the bit depth
      t.nextPattern(new String[] {"bit"});      // skip the "bit(map)"
      // The index of the matched pattern is stored directly, so each pattern list must stay in the
      // order of its constants. For example "bil" at index 1 is LAYOUT_BIL, and the last, empty
      // pattern at index 3 gives LAYOUT_UNSPEC. In the same way an absent interpretation gives
      // PIXINTERP_UNSPEC (2), and for alpha "a" gives ALPHA_FULL, "t" gives ALPHA_PIXEL and
      // nothing gives ALPHA_NONE. ALPHA_ALL is never parsed.
      layout = t.nextPattern(new String[] {"bip", "bil", "bsq", ""});
      pixInterp = t.nextPattern(new String[] {"lut", "drct", ""});
      if (pixInterp == PIXINTERP_LUT)
        colorSpace = t.nextPattern(new String[] {"gray", "rgb", "grey", ""});
      else
        colorSpace = t.nextPattern(new String[] {"gray", "rgb", "grey"});
      // Index 2 ("grey") would equal COLORSPACE_MONO, so it is folded into GRAY. Index 3 is the
      // empty pattern, offered only after "lut", so a LUT content with no colour space is taken as
      // RGB.
      if (colorSpace == 2) colorSpace=COLORSPACE_GRAY;
      else if (colorSpace == 3) colorSpace=COLORSPACE_RGB;
      if (colorSpace == COLORSPACE_GRAY)
        t.nextPattern(new String[] {"scale", ""});
    }
    catch (ImgException e)
    {
      // If we broke out of the nextPattern stuff without successfully
      //   parsing a string then there has been an error.
      throw new ImgException(541);
    }

    // grab the alpha values
    alphaSpec = t.nextPattern(new String[] {"a", "t", ""});


    // make sure there isn't garbage after the last pattern
    // a new token should start at the end of this one
    if (t.getCurrentPos() < t.getData().length() &&
        t.getData().charAt(t.getCurrentPos()) != ' ')
      throw new ImgException(542);

    // set content flag
    hasContent = true;
  }

  /**
   * Parse out the compressed output format.
   */
  private void parseCompression(StringParser s, boolean isHeaderImage) throws ImgException
  {
    // Parse out the compression token
    String token = s.nextToken(", ");

    // interlaced encodings use different map    
    if (isHeaderImage)
      compression = mapStringToInt(compressionInterlaceMap, token);
    else
      compression = mapStringToInt(compressionMap, token);

    if (compression == -1)
      throw new ImgException(543);

    // set has flag
    hasCompression = true;
  }

  /**
   * Parse out the compression quality.
   */
  private void parseCompressionQuality(StringParser s) throws ImgException
  {
    // Read out the compressionQuality token
    String token = s.nextToken(", ");

    compressionQuality = mapStringToInt(compQualMap, token);

    // A keyword is tried first. Otherwise an integer such as "75" becomes a numeric spec, with its
    // range checked in verifyOutputLegal.
    if (compressionQuality != -1) // matches a keyword
    {
      hasCompressionQuality = true;
    }
    else // try to parse as a number
    {
      try
      {
        StringParser t = new StringParser(token);
        int value = t.nextInteger(", ");
        compQualityNumericSpec = value;
        compressionQuality = QUALITY_NUMERIC_SPEC;
        hasCompressionQuality = true;
      }
      catch (ImgException nfe)
      {
        throw new ImgException(544);
      }
    }
  }

  /**
   * Parse out the (rpix) channel order.
   */
  private void parseChannelOrder(StringParser s) throws ImgException
  {
    // Read out the channelOrder token
    String token = s.nextToken(", ");

    channelOrder = mapStringToInt(channelOrderMap, token);

    if (channelOrder == -1) throw new ImgException(547);

    hasChannelOrder = true;
  }

  /**
   * (RPIX) Take a "inputChannels" argument with one or three numbers
   */
  private void parseInputChannels(StringParser s) throws ImgException
  {
    int temp;
    int[] tempChans = new int[3];
    int count = 0;

    try
    {
      for (int i = 0; i < tempChans.length; i++)
      {
        temp = s.skip(" ,").nextInteger();
        tempChans[count++] = temp;
      }
    }
    catch (ImgException e) { }

    if (count == 0 || count == 2)
    {
      throw new ImgException("Must specify 1 or 3 input channels", 515);
    }

    // make sure there isn't extra garbage after first set of numbers
    try
    {
      temp = s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      if (e.getErrorCode() == 530)
      {
        // The array is sized to the count read, so its length is always 1 or 3.
        inputChannels = new int[count];
        for (int i = 0; i < count; i++)
        {
          inputChannels[i] = tempChans[i];
        }
        hasInputChannels = true;
        return;
      }
      else
        throw e;
    }

    throw new ImgException("Too many input channel values", 515);
  }

  /**
   * (RPIX) Parse out the interleave.
   */
  private void parseInterleave(StringParser s) throws ImgException
  {
    // Parse out the interleave command token
    String token = s.nextToken(", ");
    interleave = mapStringToInt(interleaveMap, token);
    if (interleave == -1)
      throw new ImgException(548);
    hasInterleave = true;
  }

  /**
   * (RPIX) Parse out the pixel order
   */
  private void parsePixelOrder(StringParser s) throws ImgException
  {
    // Read token and get value
    String token = s.nextToken(", ");
    pixelOrder = mapStringToInt(pixelOrderMap, token);
    if (pixelOrder == -1)
      throw new ImgException(549);
    hasPixelOrder = true;
  }

  /**
   * (RPIX) Parse out the scanline order
   */
  private void parseScanlineOrder(StringParser s) throws ImgException
  {
    // Read token from the command and get value
    String token = s.nextToken(", ");
    scanlineOrder = mapStringToInt(scanlineOrderMap, token);
    if (scanlineOrder == -1)
      throw new ImgException(550);
    hasScanlineOrder = true;
  }

  /**
   * Parse out quantization method.
   */
  private void parseQuantizeMethod(StringParser s) throws ImgException
  {
    // Read token from the command and get value
    String token = s.nextToken(", ");
    quantizeMethod = mapStringToInt(quantizeMethodMap, token);
    if (quantizeMethod == -1)
      throw new ImgException(551);

    // check for the presence of a quantize argument
    if ((quantizeMethod == QUANTIZE_MEDIAN_CUT) ||
        (quantizeMethod == QUANTIZE_OCTREE))
    {
      try
      {
        // The argument is optional for median cut and octree, so a missing number is ignored.
        quantizeArgument = s.skip(" ,").nextInteger();
        hasQuantizeArgument = true;
      }
      catch (ImgException e) { /* no arguement */ }
    }
    else if (quantizeMethod == QUANTIZE_THRESHOLD)
    {
      try
      {
        // Threshold cannot work without its argument.
        quantizeArgument = s.skip(" ,").nextInteger();
        hasQuantizeArgument = true;
      }
      catch (ImgException e)
      {
        throw new ImgException("Missing quantize argument", 578);
      }
    }

    // check ranges: >= 0
    if (hasQuantizeArgument && quantizeArgument < 0)
      throw new ImgException("Invalid quantize argument", 577);

    // make sure there isn't extra garbage after the first number
    try
    {
      s.skip(" ,").nextInteger();
    }
    catch (ImgException e)
    {
      // Unlike the other parsers, errors other than 530 also end here as 579.
      if (e.getErrorCode() == 530)
      {
        hasQuantizeMethod = true;
        return;
      }
    }

    throw new ImgException("Too many quantize arguments", 579);
  }


  /**
   * Parse out the tuning parameter flag
   */
  private void parseTParams(StringParser s) throws ImgException
  {
    // Skip whitespace and leading zeros. can specify integer as follows:
    // (1) normal   - 0x00000000 - 0x7FFFFFFF          (standard)
    // (2) hex      - 0xyyyyyyyy                      (x/X 1st char)
    // (3) binary   - 0byyyyyyyyyy                    (b/B 1st char)
    // (4) octal    - 0oyyyyyyyyyy                    (o/O 1st char)
    // (5) decimal  - 0dyyyyyyy                       (d/D 1st char)
    String token = s.skip(" 0").nextToken(", ");
    // skip(" 0") strips spaces and leading zeros, so "0x1C" arrives as "x1C" and gives 28, "0b101"
    // gives 5, "0o17" gives 15, and "028" gives 28 in decimal. A value that does not fit a
    // positive int throws NumberFormatException, which the constructor reports as 530.
    int value = 0;

    if (token.charAt(0) == 'x' || token.charAt(0) == 'X')
      value = Integer.parseInt(token.substring(1), 16);
    else if (token.charAt(0) == 'b' || token.charAt(0) == 'B')
      value = Integer.parseInt(token.substring(1),  2);
    else if (token.charAt(0) == 'o' || token.charAt(0) == 'O')
      value = Integer.parseInt(token.substring(1),  8);
    else if (token.charAt(0) == 'd' || token.charAt(0) == 'D')
      value = Integer.parseInt(token.substring(1), 10);
    else
      value = Integer.parseInt(token, 10);

    hasTParams = true;
    tParams = value;
  }


  /**
   * Parse out the debugging flag
   */
  private static int parseDiagnostics(StringParser s) throws ImgException
  {
    // An unknown level maps to -1. The method is static so getDiagnosticsLevel can use it without
    // building a command.
    String token = s.nextToken(", ");
    return mapStringToInt(diagnosticsMap, token);
  }

  /**
   * Trys to parse header information provided as direct input.
   *
   */
  private RAWDecodeParam parseHeaderlessDesc(String headerless)
                      throws ImgException
  {
    // Java evaluates arguments left to right, so width is read before height. Expected field
    // order: width, height, compression, 0x offset, pixel order, scanline order, interleave, band
    // count, three band numbers. For example "640 480 NONE 0x200 NORM NORM BIP 3 1 2 3".
    RAWDecodeParam j = null;
    StringParser s = new StringParser(headerless);

    // read in the width and height and create the decoding params object
    j = new RAWDecodeParam(s.skip().nextInteger(), s.skip(" ,").nextInteger());

    // parse the remaining fields of the description
    j.setRawCompression(s.skip(" ,").nextPattern(new String[] {"NONE", "CCITTG3", "CCITTG4"}) + 1);
    // The offset must carry a 0x or 0X prefix. It is consumed here and the digits are read
    // separately.
    s.skip(" ,").nextPattern(new String[] {"0x","0X"});  // skip prefix, 2chars
    // The digits are hex, so 0x200 gives an offset of 512.
    j.setRawDataOffset(Long.parseLong(s.skip(" ,").nextToken(),16));
    // Pattern indexes are stored 1-based: REV gives 2, INV gives 2, BSQ gives 3, and compression
    // NONE, CCITTG3 and CCITTG4 give 1, 2 and 3.
    j.setRawPixelOrder(s.skip(" ,").nextPattern(new String[] {"NORM", "REV"}) + 1);
    j.setRawScanlineOrder(s.skip(" ,").nextPattern(new String[] {"NORM", "INV"}) + 1);
    j.setRawInterleave(s.skip(" ,").nextPattern(new String[] {"BIP", "BIL", "BSQ"}) + 1);
    j.setRawNumBands(s.skip(" ,").nextInteger());

    int b1 = s.skip(" ,").nextInteger();      // parse info about
    int b2 = s.skip(" ,").nextInteger();      //   the bands and set
    int b3 = s.skip(" ,").nextInteger();      //   them appropriately

    // A zero second or third band means a single gray band taken from b1, as in "1 0 0".
    if (b2 == 0 || b3 == 0)
      j.setRawGray(b1);
    else
      j.setRawRGB(b1, b2, b3);

    // print the values
    if (debugPrinter.willPrint())
    {
      debugPrinter.print("Headerless Info:");
      debugPrinter.print("- Size: "+j.getRawHeight()+"x"+j.getRawWidth());
      debugPrinter.print("- Data offset: "+j.getRawDataOffset());
      debugPrinter.print("- Compression: "+j.getRawCompression());
      debugPrinter.print("- Pixel order: "+j.getRawPixelOrder());
      debugPrinter.print("- Scanline order: "+j.getRawScanlineOrder());
      debugPrinter.print("- Interleave: "+j.getRawInterleave());
      debugPrinter.print("- Num bands: "+j.getRawNumBands());
      if (j.isRawGray())
        debugPrinter.print("- Gray band: "+j.getRawGrayBand());
      else
      {
        debugPrinter.print("- Red band: "+j.getRawRedBand());
        debugPrinter.print("- Green band: "+j.getRawGreenBand());
        debugPrinter.print("- Blue band: "+j.getRawBlueBand());
      }
    }

    // if we got here the headerlessDesc was parsed successfully
    return j;
  }

  /**
   * Extract numeric values from the input command.  Incoming command is
   * formatted under assumption that numeric tokens will be formatted US
   * *except* that if the values are quoted, then the values will be
   * formatted according to the current NLS Java locale.
   */
  private static String NLSReformatCommand(String rawCommand)
                                          throws ImgException
  {
    NumberFormat fmt = null;

    // (1) determine the NLS locale
    Locale loc = null;
    // Client side uses the JVM default locale, server side the database NLS locale. A failed
    // locale lookup becomes 525.
    if (CvtCore.isClientSide())
      loc = Locale.getDefault();
    else
    {
      try
      {
        loc = ImgDBUtils.GetLocaleFromNLS();
      }
      catch (SQLException e)
      {
        throw new ImgException(525);
      }
    }

    // (2) replace all parentheses and angle brackets with spaces
    String delimiters = "()<>";
    StringBuffer tempbuf = new StringBuffer(rawCommand);

    // Brackets are only separators. For example "cut=(0,0,10,10)" becomes "cut= 0,0,10,10 ".
    for (int k=0; k<tempbuf.length(); k++)
    {
      if (delimiters.indexOf(tempbuf.charAt(k)) > -1)
        tempbuf.setCharAt(k, ' ');
    }
    String command = tempbuf.toString();

    // (3) prepare numberformatter for NLS
    fmt = NumberFormat.getInstance(loc);

    // (4) loop over incoming command string and traverse it w/ StringParser
    StringParser s = null;
    String newCommand = "";

    s = new StringParser(command);

    while (s.hasMoreTokens())
    {
      // Unquoted text is copied unchanged up to the next quote, so its numbers must use US form.
      // Only quoted values go through the locale.
      if (s.currentChar() != '"')
      {
        // not quoted so its standard numeric value. the implication here
          // is that only quoted values can contain numeric characters
          // other than 0-9 and "-" (hyphen)
        int first = s.getCurrentPos();
        int last = s.skipTo("\"").getCurrentPos();
        newCommand = newCommand + s.getData().substring(first,last);
      }
      else
      {
          // quoted value - strip off quotes, then parse string using NLS
          // format object
          // skip over quotes
        int first = s.skip("\" ").getCurrentPos();

        // find the closing quote
        int last = s.skipTo("\"").getCurrentPos();
        // The text between the quotes. A missing closing quote ends in 524.
        String nlsString = s.getData().substring(first, last);

          // step past ending quote
        if (s.currentChar() == '"')
        s.skipChar();
        else
          throw new ImgException(524);

          // parse this string using fmt to get the NLS number
          Number nlsNumber;
          try {
        nlsNumber = fmt.parse(nlsString);
        // With a comma-decimal locale "\"1,5\"" becomes "1.5 ", while "\"2\"" becomes "2 " because
        // whole numbers parse to Long. The trailing space keeps the value apart from the text that
        // follows.
        newCommand = newCommand + nlsNumber.toString() + " ";
          }
          catch (Exception e) {
            throw new ImgException(525);
          }
      }
    }
    return newCommand;
  }

  /***********************************
   * SUPPORT WITHIN FORMAT VERIFICATION *
   ***********************************/

  /**
   * This array helps keep track of all the formats and their supported values.
   * If this array is not updated when new formats are made downloadable,
   * illegal conversions will *not* be caught until runtime.
   */
  private static final String[] supportFormats =
  { "awt", // 0
    "bmp", // 1
    "cals", // 2
    "fpx", // 3
    "gif", // 4
    "jpeg", // 5
    "pbm", // 6
    "pcx", // 7
    "pgm", // 8
    "pict", // 9
    "png", // 10
    "pnm", // 11
    "ppm", // 12
    "ras", // 13
    "rpix", // 14
    "tga", // 15
    "tiff", // 16
    "wbmp" //17
  };

  /**
   * Constants which map the format strings to their locations in the previous
   * array.
   */
  static final int FORMAT_AWT = 0;
  static final int FORMAT_BMP = 1;
  static final int FORMAT_CALS = 2;
  static final int FORMAT_FPIX = 3;
  static final int FORMAT_GIF = 4;
  static final int FORMAT_JPEG = 5;
  static final int FORMAT_PBM = 6;
  static final int FORMAT_PCX = 7;
  static final int FORMAT_PGM = 8;
  static final int FORMAT_PICT = 9;
  static final int FORMAT_PNG = 10;
  static final int FORMAT_PNM = 11;
  static final int FORMAT_PPM = 12;
  static final int FORMAT_RAS = 13;
  static final int FORMAT_RPIX = 14;
  static final int FORMAT_TGA = 15;
  static final int FORMAT_TIFF = 16;
  static final int FORMAT_WBMP = 17;

  /**
   * This array sets up the legal output formats.
   */
  private static final boolean T = true, F = false;
  /**
   * Indexed by the FORMAT_* positions. AWT, FPX and PCX can be read but never written.
   */
  private static final boolean[] outputSupport =
  // AWT, BMP, CAL, FPI, GIF, JPE, PBM, PCX, PGM, PCT, PNG, PNM, PPM, RAS,
  // RPX, TGA,TIFF, WBM
  {  F,   T,   T,   F,   T,   T,   T,   F,   T,   T,   T,   T,   T,   T,
   T,   T,   T,   T };

  /**
   * A table describing format bit depth support based on
   * format and its color space.
   */

  // indices into the color space dimension of bitDepthSupport
  static final int GRAY_BITS = 0;
  static final int RGB_BITS = 1;
  static final int MONO_BITS = 2;
  static final int LUT_BITS = 3;
  static final int UNSPEC_BITS = 4;

  /**
   * Rows follow the supportFormats order, and columns are GRAY, RGB, MONO and LUT. UNSPEC_BITS has
   * no column and is never used as an index, because verifyDestVerbSupport throws 510 first.
   */
  private static final int[][][] bitDepthSupport =
  {
    // GRAY      RGB       MONO  LUT
    { {},       {},       {},   {}    }, // AWT
    { {4,8},    {24},     {1},  {4,8} }, // BMP
    { {},       {},       {1},  {}    }, // CAL
    { {},       {},       {},   {}    }, // FPI
    { {4,8},    {},       {1},  {4,8} }, // GIF
    { {8},      {24},     {},   {}    }, // JPE
    { {},       {},       {1},  {}    }, // PBM
    { {},       {},       {},   {}    }, // PCX
    { {8},      {},       {},   {}    }, // PGM
    { {8},      {24},     {1},  {8}   }, // PCT
    { {4,8,16}, {24,32},  {1},  {4,8} }, // PNG
    { {8},      {24},     {1},  {}    }, // PNM
    { {},       {24},     {},   {}    }, // PPM
    { {8},      {24},     {1},  {8}   }, // RAS
    { {8},      {24},     {1},  {}    }, // RPX
    { {8},      {24},     {},   {8}   }, // TGA
    { {4,8},    {24,32},  {1},  {4,8} }, // TIF
    { {},       {},       {1},  {}    }  // WBM
  };

  // this array describes valid interleaving types (only BIP, except for RPIX)
  // BIP, BIL, BSQ, UNSPEC
  private static final boolean[][] layoutSupport =
  {
    {},           // AWT
    { T, F, F, T }, // BMP
    { T, F, F, T }, // CAL
    {},           // FPI
    { T, F, F, T }, // GIF
    { T, F, F, T }, // JPE
    { T, F, F, T }, // PBM
    {},           // PCX
    { T, F, F, T }, // PGM
    { T, F, F, T }, // PCT
    { T, F, F, T }, // PNG
    { T, F, F, T }, // PNM
    { T, F, F, T }, // PPM
    { T, F, F, T }, // RAS
    { T, T, T, T }, // RPX
    { T, F, F, T }, // TGA
    { T, F, F, T }, // TIF
    { T, F, F, T }  // WBM
  };

  // this array describes valid compressions
  // NONE, JPEG, SUNRLE, BMPRLE, TARGARLE, LZW, LZWHDIFF, FAX3, FAX4, HUFFMAN,
  // PACKBITS, GIFLZW, DEFLATE, ASCII, RAW
  private static final boolean[][] compressionSupport =
  {
    {}, // AWT
    { T, F, F, T }, // BMP
    { F, F, F, F, F, F, F, F, T }, // CAL
    {}, // FPI
    { F, F, F, F, F, F, F, F, F, F, F, T }, // GIF
    { F, T }, // JPE
    { F, F, F, F, F, F, F, F, F, F, F, F, F, T, T }, // PBM
    {}, // PCX
    { F, F, F, F, F, F, F, F, F, F, F, F, F, T, T }, // PGM
    { F, T, F, F, F, F, F, F, F, F, T }, // PCT
    { F, F, F, F, F, F, F, F, F, F, F, F, T }, // PNG
    { F, F, F, F, F, F, F, F, F, F, F, F, F, T, T }, // PNM
    { F, F, F, F, F, F, F, F, F, F, F, F, F, T, T }, // PPM
    { T, F, T }, // RAS
    { T, F, F, F, F, F, F, T, T }, // RPX
    { T, F, F, F, T }, // TGA
    { T, T, F, F, F, T, T, T, T, T, T, F, T }, // TIF
    { T } // WBM
  };

  // this array defines which output formats support compressionQuality
  // MAX_INTEGRITY, LO, MED, HI, MAX_COMPRESSION_RATIO, SPECIFIC
  private static final boolean[][] compQualitySupport =
  {
    {}, // AWT
    { F }, // BMP
    { F }, // CAL
    {}, // FPI
    { F }, // GIF
    { T, T, T, T, T, T }, // JPE
    { F }, // PBM
    {}, // PCX
    { F }, // PGM
    { T, T, T, T, T, F }, // PCT
    { F }, // PNG
    { F }, // PNM
    { F }, // PPM
    { F }, // RAS
    { F }, // RPX
    { F }, // TGA
    { T, T, T, T, T, T }, // TIF
    { F } // WBM
  };

  // this table defines which formats support which channel order parmaters
  private static final boolean[][] channelOrderSupport =
  {
    {}, // AWT
    { T }, // BMP
    {}, // CAL
    {}, // FPI
    { T }, // GIF
    { T }, // JPE
    {}, // PBM
    {}, // PCX
    {}, // PGM
    { T }, // PCT
    { T }, // PNG
    { T }, // PNM
    { T }, // PPM
    { T }, // RAS
    { T, T, T, T, T, T }, // RPX
    { T }, // TGA
    { T }, // TIF
    {} // WBM
  };

  // this table defines which formats support which pixel order parmaters
  private static final boolean[][] pixelOrderSupport =
  {
    {}, // AWT
    { T, F }, // BMP
    { T, F }, // CAL
    {}, // FPI
    { T, F }, // GIF
    { T, F }, // JPE
    { T, F }, // PBM
    {}, // PCX
    { T, F }, // PGM
    { T, F }, // PCT
    { T, F }, // PNG
    { T, F }, // PNM
    { T, F }, // PPM
    { T, F }, // RAS
    { T, T }, // RPX
    { T, F }, // TGA
    { T, F }, // TIF
    { T, F } // WBM
  };

  // this table defines which formats support which scanline order parmaters
  private static final boolean[][] scanlineOrderSupport =
  {
    {}, // AWT
    { T, T }, // BMP
    { T, F }, // CAL
    {}, // FPI
    { T, F }, // GIF
    { T, F }, // JPE
    { T, F }, // PBM
    {}, // PCX
    { T, F }, // PGM
    { T, F }, // PCT
    { T, F }, // PNG
    { T, F }, // PNM
    { T, F }, // PPM
    { T, F }, // RAS
    { T, T }, // RPX
    { T, F }, // TGA
    { T, F }, // TIF
    { T, F } // WBM
  };

  // this array defines which formats can support an output slot for
  // an extra alpha channel.
  private static final boolean[] alphaSupport =
  // AWT, BMP, CAL, FPI, GIF, JPE, PBM, PCX, PGM, PCT, PNG, PNM, PPM, RAS,
  // RPX, TGA, TIFF,WBM
  {  F,   F,   F,   F,   T,   F,   F,   F,   F,   F,   T,   F,   F,   F,
     F,   F,   T,   F };

  /**
   * Determines if the input format is known and supports the verbs
   * that apply to the input.
   */
  private void verifySourceVerbSupport() throws ImgException
  {
    // count until finding array that matches the src format
    int formatIndex = -1;
    for (int i=0; i<supportFormats.length; i++)
      if (supportFormats[i].equals(inputFormat))
        formatIndex = i;
    // The input format must be one of the supportFormats names, matched exactly.
    if (formatIndex < 0)                      // unknown upload format
      throw new ImgException(705);

    // input channels are only supported for RPIX input
    if (hasInputChannels && formatIndex != FORMAT_RPIX)
      throw new ImgException(561);

  }

  /**
   * Determines if the image support values passed as arguments exist for the
   * output format.
   */
  private void verifyDestVerbSupport() throws ImgException
  {
    // count until finding array that matches the output format
    int formatIndex = -1;
    for (int i=0; i<supportFormats.length; i++)
      if (supportFormats[i].equals(outputFormat))
        formatIndex = i;
    if (formatIndex < 0)                      // unknown download format
      throw new ImgException(713);

    // check that the format can be output at all
    if (!outputSupport[formatIndex])
      throw new ImgException(580);

    // check the bit depth against the format's support for the color space
    if (hasContent)
    {
      boolean bitDepthOK = false;

      int bitDepthSet = UNSPEC_BITS;
      // LUT is checked before colour space. For example, 8-bit LUT RGB to GIF is matched against
      // the LUT column {4,8}, not the empty RGB column.
      if (pixInterp == PIXINTERP_LUT)
      {
        bitDepthSet = LUT_BITS;
      }
      else if (colorSpace == COLORSPACE_MONO)
      {
        bitDepthSet = MONO_BITS;
      }
      else if (colorSpace == COLORSPACE_GRAY)
      {
        bitDepthSet = GRAY_BITS;
      }
      else if (colorSpace == COLORSPACE_RGB)
      {
        bitDepthSet = RGB_BITS;
      }
      else
      {
        throw new ImgException("No color space specified", 510);
      }

      // loop over the bit depths supported given the colorspace, and compare
      // to the spec. set tag if it works
      int[] sup = bitDepthSupport[formatIndex][bitDepthSet];
      for (int i=0; i<sup.length; i++)
      {
        if (sup[i] == bitDepth)
        {
          bitDepthOK = true;
          break;
        }
      }

      if (!bitDepthOK)
        throw new ImgException(581);
    }
    if (hasContent)
    {
      // LAYOUT_UNSPEC (3) is T in every non-empty row, so an unspecified layout passes.
      if (!compareSupport(formatIndex, layout, layoutSupport))
        throw new ImgException(582);
      // Only GIF, PNG and TIFF accept content carrying alpha.
      if (!(alphaSpec == ALPHA_NONE || alphaSupport[formatIndex]))
        throw new ImgException(581);
    }
    if (hasCompression)
    {
      if (!compareSupport(formatIndex, compression, compressionSupport))
        throw new ImgException(583);
    }
    if (hasCompressionQuality)
    {
      if (!compareSupport(formatIndex, compressionQuality, compQualitySupport))
        throw new ImgException(584);
    }
    if (hasChannelOrder)
    {
      if (!compareSupport(formatIndex, channelOrder, channelOrderSupport))
        throw new ImgException(585);
    }
    if (hasInterleave)
    {
      // The interleave value indexes layoutSupport directly, which relies on the shared
      // BIP/BIL/BSQ numbering.
      if (!compareSupport(formatIndex, interleave, layoutSupport))
        throw new ImgException(582);
    }
    if (hasPixelOrder)
    {
      if (!compareSupport(formatIndex, pixelOrder, pixelOrderSupport))
        throw new ImgException(586);
    }
    if (hasScanlineOrder)
    {
      if (!compareSupport(formatIndex, scanlineOrder, scanlineOrderSupport))
        throw new ImgException(587);
    }
  }

  /**
   * compare the support on the array and the value passed for the format
   * given the tag (compression, layout, etc)
   */
  private boolean compareSupport(int format, int value, boolean[][] support)
                                 throws ImgException
  {
    // if the format does not exist in the table, fail a throw an execption.
    // missing table entries must be added *before* use of the format
    if (format >= support.length)
      throw new ImgException("Format not in support table", 599);
    // A value beyond a shorter row is unsupported. For example the JPE row {F,T} allows only
    // COMPRESS_JPEG. The TIF row has 13 entries, so ASCII (13) and RAW (14) fail. Empty rows
    // reject every value. Every table has one row per supportFormats entry, so the 599 check does
    // not trigger for known formats.
    if (value >= support[format].length)
      return false;

    // return the value
    return support[format][value];

  }

  /**
   * Determines if the format which is passed as argument supports an alpha
   * channel in the output.
   */
  private boolean hasAlphaSupport(String format) throws ImgException
  {
    // count until finding array that matches the output format
    int formatIndex = -1;
    for (int i=0; i<supportFormats.length; i++)
      if (supportFormats[i].equals(format))
        formatIndex = i;
    if (formatIndex < 0)                      // unknown format
      throw new ImgException(713);

    return alphaSupport[formatIndex];

  }

  /**
   * Determines if the format which is passed as argument supports a LUT
   * channel in the output.
   */
  private boolean hasLUTSupport(String format) throws ImgException
  {
    // count until finding array that matches the output format
    int formatIndex = -1;
    for (int i=0; i<supportFormats.length; i++)
      if (supportFormats[i].equals(format))
        formatIndex = i;
    if (formatIndex < 0)                      // unknown format
      throw new ImgException(713);

    // True when the LUT column has any depth, as for GIF {4,8}, and false for JPEG.
    int[] tbl = bitDepthSupport[formatIndex][LUT_BITS];
    if (tbl.length == 0)
      return false;
    else
      return true;
  }

  /**
   * Verb value maps.
   */
  private static Object[][] compressionMap =
  {
    { "none", new int[]{0} },
    { "jpeg", new int[]{1} },
    { "sunrle", new int[]{2} },
    { "bmprle", new int[]{3} },
    { "targarle", new int[]{4} },
    { "lzw", new int[]{5} },
    { "lzwhdiff", new int[]{6} },
    { "fax3", new int[]{7} },
    { "fax4", new int[]{8} },
    { "huffman3", new int[]{9} },
    { "packbits", new int[]{10} },
    { "giflzw", new int[]{11} },
    { "deflate", new int[]{12} },
    { "ascii", new int[]{13} },
    { "raw", new int[]{14} },
  };
  /**
   * The aliases carry the same codes as their base names, so progressive and interlaced variants
   * are not recorded separately.
   */
  private static Object[][] compressionInterlaceMap =
  {
    { "none", new int[]{0} },
    { "jpeg", new int[]{1} },
    { "jpeg-progressive", new int[]{1} },
    { "sunrle", new int[]{2} },
    { "bmprle", new int[]{3} },
    { "targarle", new int[]{4} },
    { "lzw", new int[]{5} },
    { "lzwhdiff", new int[]{6} },
    { "fax3", new int[]{7} },
    { "fax4", new int[]{8} },
    { "huffman3", new int[]{9} },
    { "packbits", new int[]{10} },
    { "giflzw", new int[]{11} },
    { "giflzw-interlaced", new int[]{11} },
    { "deflate", new int[]{12} },
    { "deflate-adam7", new int[]{12} },
    { "ascii", new int[]{13} },
    { "raw", new int[]{14} },
  };
  private static Object[][] compQualMap =
  {
    { "MAXINTEGRITY", new int[]{0} },
    { "LOWCOMP", new int[]{1} },
    { "MEDCOMP", new int[]{2} },
    { "HIGHCOMP", new int[]{3} },
    { "MAXCOMPRATIO", new int[]{4} },
  };
  private static Object[][] channelOrderMap =
  {
    { "RGB", new int[]{0} },
    { "RBG", new int[]{1} },
    { "GRB", new int[]{2} },
    { "GBR", new int[]{3} },
    { "BRG", new int[]{4} },
    { "BGR", new int[]{5} },
  };
  private static Object[][] interleaveMap =
  {
    { "BIP", new int[]{0} },
    { "BIL", new int[]{1} },
    { "BSQ", new int[]{2} },
  };
  private static Object[][] pixelOrderMap =
  {
    { "NORMAL", new int[]{0} },
    { "REVERSE", new int[]{1} },
  };
  private static Object[][] scanlineOrderMap =
  {
    { "NORMAL", new int[]{0} },
    { "INVERSE", new int[]{1} },
  };
  private static Object[][] quantizeMethodMap =
  {
    { "ERRORDIFFUSION", new int[]{0} },
    { "ORDEREDDITHER", new int[]{1} },
    { "THRESHOLD", new int[]{2} },
    { "OCTREE", new int[]{3} },
    { "MEDIANCUT", new int[]{4} },
  };
  private static Object[][] diagnosticsMap =
  {
    { "QUIET", new int[]{0} },
    { "BASIC", new int[]{1} },
    { "DETAILED", new int[]{2} },
    { "DEBUG", new int[]{3} },
    { "MEMDEBUG", new int[]{4} },
  };

  /**
   * Determines if the string passed is a recognized string value in the
   * verb values map.  Used for multiple checks: is value in map or not,
   * content spec, etc.
   */
  public static int mapStringToInt(Object[][] map, String value)
  {
    // Matching ignores case, the first match wins, and an unknown name gives -1.
    for (int index=0; index<map.length; index++)
    {
      if (((String)map[index][0]).compareToIgnoreCase(value) == 0)
        return ((int[])map[index][1])[0];
    }
    return -1;
  }

  /**
   * Determines is the int value is recognized as a string value in the
   * verb values map.  Used for multiple checks: is value in map or not,
   * content spec, etc.
   */
  public static String mapIntToString(Object[][] map, int value)
  {
    // Returns the first name with that value, or null when no entry has it.
    for (int index=0; index<map.length; index++)
    {
      if (((int[])map[index][1])[0] == value)
        return (String)map[index][0];
    }
    return null;
  }

  /**
   * Extracts the diagnostics level from an incoming command for use in
   * diagnostic debugging.
   */
  static int getDiagnosticsLevel(String userParams)
  {
    // Scans only for the diagnostics verb, so a level is found even if other verbs would fail. Any
    // exception gives -1.
    try
    {
      String command = NLSReformatCommand(userParams);
      StringParser s = new StringParser(command);

      // loop getting tokens
      String token = null;
      while (s.skip(" ,").hasMoreTokens())
      {
        // get the token and convert to lower case
        token = s.nextToken(" =").toLowerCase(Locale.US);
        s.skip(" =");

        // use to determine if we have debug token
        if (token.equals("diagnostics"))
          return parseDiagnostics(s);
      }
      return -1;
    }
    catch (Exception e)
    {
      return -1;
    }
  }


} // End class CvtCommand
