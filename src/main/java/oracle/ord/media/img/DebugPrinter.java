package oracle.ord.media.img;

import java.io.PrintStream;

/**
  The DebugPrinter class prints diagnostic messages. A message of a given
  level is printed when the diagnostics level in force is at least that
  level; the levels are those of the <code>diagnostics</code> verb:
  0 quiet, 1 basic, 2 detailed, 3 debug, 4 memory debug.
*/
public class DebugPrinter
{
  /** The diagnostics level in force; quiet until a command asks. */
  private static int level = 0;

  /** Where the messages go. */
  private static final PrintStream out = System.err;

  /** The level of the messages of this printer. */
  private final int printLevel;

  /**
    Creates a printer for messages of the given level.
    @param printLevel the level of this printer's messages
  */
  public DebugPrinter(int printLevel)
  {
    this.printLevel = printLevel;
  }

  /**
    Sets the diagnostics level in force.
    @param newLevel the level, or -1 (as CvtCommand gives where the
    command names none) for quiet
  */
  public static void SetLevel(int newLevel)
  {
    level = Math.max(newLevel, 0);
  }

  /** Returns true if messages of the given level are printed. */
  public static boolean WillPrint(int printLevel)
  {
    return level >= printLevel;
  }

  /** Prints a message at the given level. */
  public static void Print(int printLevel, Object message)
  {
    if (WillPrint(printLevel))
    {
      out.println(message);
    }
  }

  /** Prints an exception and its stack trace at the given level. */
  public static void Print(int printLevel, Throwable e)
  {
    if (WillPrint(printLevel))
    {
      e.printStackTrace(out);
    }
  }

  /** Returns true if this printer's messages are printed. */
  public boolean willPrint()
  {
    return WillPrint(printLevel);
  }

  /** Prints a message at this printer's level. */
  public void print(Object message)
  {
    Print(printLevel, message);
  }

  /** Prints an exception at this printer's level. */
  public void print(Throwable e)
  {
    Print(printLevel, e);
  }
}
