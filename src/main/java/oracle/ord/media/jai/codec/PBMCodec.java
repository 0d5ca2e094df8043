package oracle.ord.media.jai.codec;

/**
 * The portable bitmap codec ("pbm"), P1 and P4: see PNMCodec.
 */
public final class PBMCodec extends PNMCodec
{
  public PBMCodec()
  {
    super("pbm", 1);
  }
}
