package oracle.ord.media.img;

import java.sql.SQLException;

/**
  The RuntimeImgException class is provided to allow existing IMG
  error information to be "wrapped" into a run-time exception for
  more efficient internal error processing.  It provides all of the
  error information available from an IMG exception, but does not require
  that callers declare it.
*/
public class RuntimeImgException
       extends RuntimeException
{
  /**
    Sets the error code value for a "generic" IMG exception. This is
    used to tag an exception that has no explicit IMG exception code.
  */
  public static final int UNSPECIFIED_ERROR = 0;

  /**
    The field containing the IMG exception ID.
    UNSPECIFIED_ERROR is used where no specific error is available.
    @java
  */
  private int        imgErrorCode     = UNSPECIFIED_ERROR;

  /*************
   A PL/SQL exception may be passed along as the cause of an
   IMG exception. This field contains that exception, or null
   if there is none.
   *************/
  private SQLException embeddedException = null;


  /**
    Default exception constructor.
  */
  public RuntimeImgException()
  {
    super();
  }

  /**
    A "raw" constructor: accepts error message string.
    @param msg the error message
    @java
  */
  public RuntimeImgException(String msg)
  {
    super( msg );
  }

  /**
    Constructs the full required exception from a message and an
    error code.
    @param msg the error message string
    @param err_code the error code number
    @java
  */
  public RuntimeImgException(String msg, int err_code)
  {
    super("IMG-00" + err_code + ": " + msg);
    imgErrorCode  = err_code;
  }

  /**
    Constructor used to pass in an error code; the message is the
    formatted error number string.
    @param err_code the error code number
    @java
  */
  public RuntimeImgException(int err_code)
  {
    super(ImgException.formatErrorNumberString(err_code));
    imgErrorCode     = err_code;
  }

  /**
    Constructor for passing in a given PL/SQL exception as the cause of error.

    @param err_code the error code number
    @param e the given exception
    @java
  */
  public RuntimeImgException(int err_code, SQLException e)
  {
    super(ImgException.formatErrorNumberString(err_code) + "\n" +
                  e.getMessage());
    imgErrorCode     = err_code;
    embeddedException = e;
  }

  /**
    Returns the IMG-specific error code.
    @java
  */
  public int getErrorCode()
  {
    return imgErrorCode;
  }

  /**
    Returns <code>true</code> if this exception was caused by a PL/SQL
    exception.
    @java
  */
  public boolean hasDBException()
  {
    return embeddedException != null;
  }

  /**
    Returns the embedded PL/SQL exception, or null if there is none.
    @java
  */
  public SQLException getDBException()
  {
    return embeddedException;
  }

  /**
    Converts this exception into an equivalent checked ImgException.
  */
  public ImgException getImgException()
  {
    if (hasDBException())
    {
      return new ImgException(imgErrorCode, getDBException());
    }
    else
    {
      return new ImgException(imgErrorCode, getMessage());
    }
  }
}
