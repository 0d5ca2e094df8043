package oracle.ord.media.jai.codec;

/**
 * The portable graymap codec ("pgm"), P2 and P5: see PNMCodec.
 */
public final class PGMCodec extends PNMCodec
{
  public PGMCodec()
  {
    super("pgm", 2);
  }
}
