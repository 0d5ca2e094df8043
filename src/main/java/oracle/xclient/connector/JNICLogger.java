package oracle.xclient.connector;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

public class JNICLogger
{
  /**
   * Set only after the library loads, so a failed load is retried on the next call.
   */
  public static boolean loaded = false;
  
  private static void loadLibrary()
    throws Throwable
  {
    if (!loaded)
    {
      System.loadLibrary("xclient");
      loaded    = true;
    }
  }
  
  /**
   * One shared buffer holds stack traces. logTrace is synchronized so that concurrent traces do
   * not mix in it.
   */
  private static CharArrayWriter cw = new CharArrayWriter();
  private static PrintWriter pw     = new PrintWriter(cw);

  /**
   * Log severity level: none
   */
  public static final int lsNone          = 0;
  /**
   * Log severity level: fatal
   */
  public static final int lsFatal         = 1;
  /**
   * Log severity level: error
   */
  public static final int lsError         = 2;
  /**
   * Log severity level: success
   */
  public static final int lsSucc          = 3;
  /**
   * Log severity level: failed
   */
  public static final int lsFailed        = 4;
  /**
   * Log severity level: warning
   */
  public static final int lsWarning       = 5;
  /**
   * Log severity level: debug 1
   */
  public static final int lsDebug1        = 6;
  /**
   * Log severity level: debug 2
   */
  public static final int lsDebug2        = 7;
  /**
   * Log severity level: debug 3
   */
  public static final int lsDebug3        = 8;
  
  /**
   * Returns false without logging if the native library cannot be loaded.
   */
  public static boolean logMessage(int severity, String message)
  {
    try
    {
      loadLibrary();
    }
    catch(Throwable e)
    {
      return false;
    }
     
    JNICLogger.logMessageWrapper(severity, "JAVA: " + message);
    return true;
  }

  public static synchronized boolean logTrace(int severity, Throwable ex)
  {
    try
    {
      loadLibrary();
    }
    catch(Throwable e)
    {
      return false;
    }
     
    // Reset first so only this trace is sent.
    cw.reset();
    ex.printStackTrace(pw);
    JNICLogger.logMessageWrapper(severity, "JAVA: " + cw.toString());
    return true;
  }

  public native static void logMessageWrapper(int severity, String message);
}
