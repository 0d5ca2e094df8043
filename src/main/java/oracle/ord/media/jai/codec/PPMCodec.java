package oracle.ord.media.jai.codec;

/**
 * The portable pixmap codec ("ppm"), P3 and P6: see PNMCodec.
 */
public final class PPMCodec extends PNMCodec
{
  public PPMCodec()
  {
    super("ppm", 3);
  }
}
