package oracle.ord.media.img;

import java.sql.SQLException;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

/**
 * <code>CvtAdapter</code> is the adapter used to
 * adapt the image convert work towards oracle.ord.media.jai.io.*Stream
 *
 */

public class CvtAdapter
{

  /**
   * Does the image convert work
   * @param ft is the source image format
   * @param tt is the target image format
   * @param is_lob is the source image stream
   * @param os_lob is the "return value" array for the BLOB that stores the processed image
   * @param errMsg is returned to Java code
   */
  public static int imageConvert( String ft, String tt, BLOB is_lob, BLOB[] os_lob, 
                                  String[] errMsg)
  {
    int error = 0;
    // the message string returned to Java code
    String s = "";
    BlobInputStream is = null;   
    ExtBlobOutputStream os = null;
    try
    {
      is = new BlobInputStream( is_lob );   
      os = new ExtBlobOutputStream( os_lob[0] );   
      CvtCore.Convert(is, os,  ft, tt );
      os_lob[0] = os.getBLOB(); 
    }
    catch( ImgException e )
    {
      error = e.getErrorCode();
      if(e.hasDBErrorMessage()) s = e.getDBErrorMessage();
    }
    catch( SQLException e )
    {
      // the error code depends on which stream could not be opened
      if(null == is)
        error = 703;
      else if(null == os)
        error = 710;
      else
        error = 2;
      s = e.getMessage();
    }
    catch( Exception e )
    {
      // the error code depends on which stream could not be opened
      if(null == is)
        error = 703;
      else if(null == os)
        error = 710;
      else
        error = 2;

    }    
    catch( Error e )
    {
      error = 2;
    }

    // append the database error messages of the streams
    try
    {
      if (null != is && is.hasDBErrorMessage())
      {
        if(s.length()>0) s += "\n";
        s += is.getDBErrorMessage();
      }
      if (null != os && os.hasDBErrorMessage())
      {
        if(s.length()>0) s += "\n";
        s += os.getDBErrorMessage();
      }
    }
    catch( Exception e )
    {
      error = 599;
    }    
    catch( Throwable e )
    {
      // catch all exception
      error = 2;
    }    
   
    try
    {
      if(s.length()>0) errMsg[0] = s;
    }
    catch( Throwable e )
    {
      // catch all exception
      error = 2;
    }    

    return error;
  }

  /**
   * Does the image convert work.
   * @param ft is the source image format
   * @param tt is the target image format
   * @param is_bfile is the source image stream
   * @param os_lob is the "return value" array for the BLOB that stores the processed image
   * @param errMsg is returned to Java code
   */
  public static int imageConvert( String ft, String tt, BFILE is_bfile, BLOB[] os_lob, 
                                  String[] errMsg)
  {
    int error = 0;
    // the message string returned to Java code
    String s = "";
    BfileInputStream is = null;   
    ExtBlobOutputStream os = null;
    try
    {
      is = new BfileInputStream( is_bfile );   
      os = new ExtBlobOutputStream( os_lob[0] );   
      CvtCore.Convert(is, os,  ft, tt );
      os_lob[0] = os.getBLOB(); 
    }
    catch( ImgException e )
    {
      error = e.getErrorCode();
      if(e.hasDBErrorMessage()) s = e.getDBErrorMessage();
    }
    catch( SQLException e )
    {
      if(null == is)
        error = 703;
      else if(null == os)
        error = 710;
      else
        error = 2;
      s = e.getMessage();
    }
    catch( Exception e )
    {
      if(null == is)
        error = 703;
      else if(null == os)
        error = 710;
      else
        error = 2;

    }    
    catch( Error e )
    {
      error = 2;
    }

    // append the database error messages of the streams
    try
    {
      if (null != is && is.hasDBErrorMessage())
      {
        if(s.length()>0) s += "\n";
        s += is.getDBErrorMessage();
      }
      if (null != os && os.hasDBErrorMessage())
      {
        if(s.length()>0) s += "\n";
        s += os.getDBErrorMessage();
      }
    }
    catch( Exception e )
    {
      error = 599;
    }    
    catch( Throwable e )
    {
      // catch all exception
      error = 2;
    }    
   
    try
    {
      if(s.length()>0) errMsg[0] = s;
    }
    catch( Throwable e )
    {
      // catch all exception
      error = 2;
    }    

    return error;
  }
}
