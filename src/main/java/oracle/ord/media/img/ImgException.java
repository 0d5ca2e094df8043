package oracle.ord.media.img;

import java.sql.SQLException;

/**
  The ImgException class is the checked exception that reports an IMG
  error: an IMG error code, a message that starts with the formatted error
  number, and, where a PL/SQL exception caused it, the database's error
  message.
*/
public class ImgException
       extends Exception
{
  /**
    The field containing the IMG exception ID.
  */
  private int imgErrorCode = RuntimeImgException.UNSPECIFIED_ERROR;

  /**
    The message of the PL/SQL exception that caused this one, or null.
  */
  private String dbErrorMessage = null;

  /**
    Constructor used to pass in an error code; the message is the
    formatted error number string.
    @param err_code the error code number
  */
  public ImgException(int err_code)
  {
    super(formatErrorNumberString(err_code));
    imgErrorCode = err_code;
  }

  /**
    Constructs the exception from a message and an error code; the
    message is prefixed with the formatted error number string.
    @param msg the error message string
    @param err_code the error code number
  */
  public ImgException(String msg, int err_code)
  {
    super(formatErrorNumberString(err_code) + ": " + msg);
    imgErrorCode = err_code;
  }

  /**
    Constructs the exception from an error code and a message that is
    already complete, as a RuntimeImgException holds it.
    @param err_code the error code number
    @param msg the complete message
  */
  public ImgException(int err_code, String msg)
  {
    super(msg);
    imgErrorCode = err_code;
  }

  /**
    Constructor for passing in a given PL/SQL exception as the cause of error.
    @param err_code the error code number
    @param e the given exception
  */
  public ImgException(int err_code, SQLException e)
  {
    super(formatErrorNumberString(err_code) + "\n" + e.getMessage(), e);
    imgErrorCode = err_code;
    dbErrorMessage = e.getMessage();
  }

  /**
    Returns the IMG error number as the database shows it, for instance
    IMG-00531.
    @param err_code the error code number
  */
  public static String formatErrorNumberString(int err_code)
  {
    return "IMG-" + String.format("%05d", err_code);
  }

  /**
    Returns the IMG-specific error code.
  */
  public int getErrorCode()
  {
    return imgErrorCode;
  }

  /**
    Returns <code>true</code> if this exception was caused by a PL/SQL
    exception.
  */
  public boolean hasDBErrorMessage()
  {
    return dbErrorMessage != null;
  }

  /**
    Returns the message of the PL/SQL exception that caused this one,
    or null if there is none.
  */
  public String getDBErrorMessage()
  {
    return dbErrorMessage;
  }
}
