package oracle.xml.xforms.doc;

/**
 * Stand-in for the XForms processor's (oracle.xml.xforms) state of an xf:repeat: its
 * current row (1-based), its first row and its number of rows (-1: all).
 */
public class RepeatProperties
{
  private final int startIndex;
  private final int number;
  private int index;

  public RepeatProperties(int startIndex, int number)
  {
    this.startIndex = startIndex;
    this.number = number;
    index = startIndex;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public int getStartIndex()
  {
    return startIndex;
  }

  public int getNumber()
  {
    return number;
  }
}
