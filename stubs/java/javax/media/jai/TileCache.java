/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.TileCache), which no
 * registry serves: the shared cache of computed tiles. The stand-in's
 * OpImages keep their tiles themselves (freed with the image), so the shared
 * cache holds nothing and flush() has nothing to drop.
 */
package javax.media.jai;

public class TileCache
{
  TileCache()
  {
  }

  /** Drops all cached tiles. */
  public void flush()
  {
  }
}
