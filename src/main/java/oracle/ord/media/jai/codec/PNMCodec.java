package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import oracle.ord.media.img.CvtOps;

/**
 * The portable anymap codec ("pnm") and the base of the PBM, PGM and PPM
 * codecs. Decoding is done by TwelveMonkeys ImageIO's PNM reader; the
 * decoded image has the "compression" property ASCII (P1 to P3) or RAW
 * (P4 to P6). The encoder writes raw or ASCII samples (PNMEncodeParam):
 * PBM for 1-bit images, PGM for gray ones and PPM for the rest, or the
 * kind of its codec. The "pnm" codec recognizes no header itself: each
 * of P1 to P6 is recognized by its own codec.
 */
public class PNMCodec extends ImageIOCodec
{
  /** 1 for PBM, 2 for PGM, 3 for PPM, 0 to choose from the image. */
  private final int kind;

  public PNMCodec()
  {
    // Kind 0 picks PBM, PGM or PPM from each image and recognizes no header.
    this("pnm", 0);
  }

  PNMCodec(String name, int kind)
  {
    // Two header bytes are enough: P and the digit.
    super(name, "pnm", 2, PNMEncodeParam.class, null);
    this.kind = kind;
  }

  /** P followed by the digit of the codec's kind, in ASCII or raw form. */
  public boolean isFormatRecognized(byte[] header)
  {
    // For kind 2 this accepts P2 (ASCII) and P5 (raw).
    return kind != 0 && header[0] == 'P' && (header[1] == '0' + kind || header[1] == '3' + kind);
  }

  String compression(byte[] header, IIOMetadata meta, IIOMetadataNode std)
  {
    return header[1] <= '3' ? "ASCII" : "RAW";
  }

  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    // Samples wider than 16 bits are refused, since the maximum has to fit in 16 bits.
    return (param == null || param instanceof PNMEncodeParam) &&
           im.getSampleModel().getSampleSize(0) <= 16;
  }

  /**
   * Writes the image; PBM and PGM make it monochrome or 8-bit gray first,
   * as the TIFF encoder does for the compressions that need it.
   */
  void encode(RenderedImage im, OutputStream output, ImageEncodeParam param) throws IOException
  {
    if (kind == 1)
      im = CvtOps.enforceMonochrome(im);
    else if (kind == 2 && im.getColorModel().getNumColorComponents() != 1)
      im = CvtOps.enforceGray(im, 8, CvtOps.INTERP_DIRECT, CvtOps.ALPHA_NONE);
    // Raw output unless a param asks for ASCII.
    boolean raw = param == null || ((PNMEncodeParam) param).getRaw();
    ColorModel cm = im.getColorModel();
    IndexColorModel icm = cm instanceof IndexColorModel ? (IndexColorModel) cm : null;
    int k = kind;
    if (k == 0)
      k = cm.getPixelSize() == 1 ? 1 : cm.getNumColorComponents() == 1 ? 2 : 3;
    // one maximum for all bands: the widest band's, narrower bands scaled to it
    int[] sizes = im.getSampleModel().getSampleSize();
    int max = 0;
    for (int b = 0; b < sizes.length; b++)
      max = Math.max(max, (1 << sizes[b]) - 1);
    // Palette entries are 8-bit colours, so indexed images always use 255.
    max = icm != null ? 255 : max;
    int width = im.getWidth(), height = im.getHeight();

    OutputStream out = new BufferedOutputStream(output);
    // PBM has no maximum line; for example, "P6\n640 480\n255\n".
    String head = "P" + (raw ? k + 3 : k) + "\n" + width + " " + height + "\n" + (k == 1 ? "" : max + "\n");
    out.write(head.getBytes(StandardCharsets.US_ASCII));
    Raster data = im.getData();
    int samples = k == 3 ? 3 : 1;
    int[] pixel = new int[samples];
    for (int y = 0; y < height; y++)
    {
      int bits = 0;
      for (int x = 0; x < width; x++)
      {
        int px = im.getMinX() + x, py = im.getMinY() + y;
        if (icm != null)
        {
          // A PGM takes the red byte of the palette colour as its gray.
          int rgb = icm.getRGB(data.getSample(px, py, 0));
          pixel[0] = (rgb >> 16) & 0xff;
          if (samples == 3)
          {
            pixel[1] = (rgb >> 8) & 0xff;
            pixel[2] = rgb & 0xff;
          }
        }
        else
          for (int b = 0; b < samples; b++)
          {
            // Missing bands repeat the last band, so a gray image fills all three PPM samples;
            // bands past the third are dropped.
            int band = Math.min(b, data.getNumBands() - 1);
            // Scales to max: a 5-bit 31 with max 255 gives 255. The long keeps 65535 * 65535 from
            // overflowing.
            pixel[b] = (int) ((long) data.getSample(px, py, band) * max / ((1 << sizes[band]) - 1));
          }
        if (k == 1)
        {
          // 1 is black
          int black = pixel[0] < (max + 1) / 2 ? 1 : 0;
          if (raw)
          {
            // Pixels pack most significant bit first, eight to a byte. A row's last byte is
            // left-aligned with zero padding: width 10 shifts the bits of x 8 and 9 left by 6.
            bits = (bits << 1) | black;
            if (x % 8 == 7 || x == width - 1)
              out.write(bits << (7 - x % 8));
            bits = x % 8 == 7 ? 0 : bits;
          }
          else
            out.write(black == 1 ? '1' : '0');
        }
        else
          for (int b = 0; b < samples; b++)
          {
            if (!raw)
              out.write(Integer.toString(pixel[b]).getBytes(StandardCharsets.US_ASCII));
            else if (max > 255)
            {
              // Samples above 255 are written as two bytes, high byte first; write keeps only the
              // low 8 bits.
              out.write(pixel[b] >> 8);
              out.write(pixel[b]);
            }
            else
              out.write(pixel[b]);
            if (!raw)
              out.write(b < samples - 1 ? ' ' : '\n');
          }
        if (!raw && k == 1)
          out.write(x < width - 1 ? ' ' : '\n');
      }
    }
    // Flushes the buffered tail into output, which is left open.
    out.flush();
  }
}
