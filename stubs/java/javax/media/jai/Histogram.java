/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.Histogram), which no
 * registry serves: per-band counts of samples in equal bins over
 * [lowValue, highValue); the "histogram" operation fills it.
 */
package javax.media.jai;

public class Histogram implements java.io.Serializable
{
  private final int[][] bins;
  private final double[] low;
  private final double[] high;

  public Histogram(int[] numBins, double[] lowValue, double[] highValue)
  {
    bins = new int[numBins.length][];
    for (int b = 0; b < numBins.length; b++)
    {
      bins[b] = new int[numBins[b]];
    }
    low = lowValue;
    high = highValue;
  }

  public int getNumBands()
  {
    return bins.length;
  }

  public int[] getBins(int band)
  {
    return bins[band];
  }

  /** Counts a sample of a band, if it lies in the band's range. */
  void count(int band, double v)
  {
    int n = bins[band].length;
    int i = (int) Math.floor((v - low[band]) * n / (high[band] - low[band]));
    if (i >= 0 && i < n)
    {
      bins[band][i]++;
    }
  }
}
