package oracle.ord.media.codec.mmtk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.ord.media.codec.jpeg.TemporaryLob;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

/**
 * This class is responsible for interacting with the PL/SQL package
 * ORDSYS.ORDImgExtCodec_Pkg, in which the real image processing is done.
 *
 */
public class MMTKImageProcessor {
  private static DebugPrinter debugPrinter = new DebugPrinter(3);
  
  /**
   * call PL/SQL API mmtk_getProperties to get the image properties
   *
   * @param   inputInStream  the InputStream that connects to the source object, could be bfile and blob
   * @return    a Properties System object that contains
   *     height, width, contentLength, fileFormat, contentFormat, compressionFormat
   * @exception IOException thrown when the stream is not supported or the result code is not 0
   */
   
  public static Properties getProperties(InputStream inputInStream) 
    throws IOException{
    BLOB inputLob = null;
    BFILE inputBFile = null;
    boolean inputIsBlob = true;
    String heightName="height", widthName="width";
    String contentLengthName="contentLength";
    String fileFormatName="fileFormat", contentFormatName="contentFormat";
    String compressionFormatName="compressionFormat";
    int result;
    
    Properties rightInfo=null; 

    // Only lob-backed streams can be handed to PL/SQL, so any other InputStream is rejected before
    // a connection is opened.
    if (inputInStream instanceof BlobInputStream) {
      inputLob = ((BlobInputStream)inputInStream).getBLOB();
      inputIsBlob = true;
      debugPrinter.print("It is BlobInputStream...");
    }
    else if (inputInStream instanceof BfileInputStream) {
      inputBFile = ((BfileInputStream)inputInStream).getBFILE();
      inputIsBlob = false;
      debugPrinter.print("It is BfileInputStream...");
    }
    else {
      debugPrinter.print("Illegal stream class: " + 
                                               inputInStream.getClass().getName());
      throw new IOException("Can not read from stream other than blob and bfile");
    }

    try {
      // The default connection is the database session this Java code already runs in, so no login
      // is needed and the call shares the caller's transaction.
      Connection conn = DriverManager.getConnection("jdbc:default:connection:");
      
      // Parameter 1 is the integer result code, 2 is the source lob, and 3 to 8 are the outputs
      // read below: height, width, contentLength and the three format strings. These indexes must
      // stay in step with the PL/SQL signature.
      CallableStatement cstmt =
      conn.prepareCall("{?=call ORDSYS.ORDImgExtCodec_Pkg.mmtk_getProperties(?, ?, ?, ?, ?, " +
                                                                            "?, ?)}");
      try {
  
        cstmt.registerOutParameter(1, Types.INTEGER);      
        cstmt.registerOutParameter(3, Types.INTEGER);      
        cstmt.registerOutParameter(4, Types.INTEGER);      
        cstmt.registerOutParameter(5, Types.INTEGER);      
        cstmt.registerOutParameter(6, Types.VARCHAR);      
        cstmt.registerOutParameter(7, Types.VARCHAR);      
        cstmt.registerOutParameter(8, Types.VARCHAR);      

        if (inputIsBlob)
         cstmt.setBlob(2, inputLob);
       else
         ((OracleCallableStatement)cstmt).setBfile(2, inputBFile);       
      
        debugPrinter.print("PL/SQL statement set ok");
      
        cstmt.execute();
      
        /** the properties are only read when result is 0 */      
        result = cstmt.getInt(1);
        debugPrinter.print("The result of getproperties is "+result);
        // Any nonzero code gives an IOException, and none of the out values are read.
        if (result != 0) {
          throw new IOException("error in decoding");
        }
        else {
          rightInfo = new Properties();
          // Properties holds only strings, so numeric results are stored as decimal text; a width
          // of 640 becomes "640".
          rightInfo.setProperty(heightName, new Integer(cstmt.getInt(3)).toString());
          rightInfo.setProperty(widthName, new Integer(cstmt.getInt(4)).toString());
          rightInfo.setProperty(contentLengthName, new Integer(cstmt.getInt(5)).toString());        
          rightInfo.setProperty(fileFormatName, cstmt.getString(6));
          rightInfo.setProperty(contentFormatName, cstmt.getString(7));
          rightInfo.setProperty(compressionFormatName, cstmt.getString(8));        
          debugPrinter.print(rightInfo);
        }
      }
      finally {
        // Closing in finally releases the statement even when the result-code check throws.
        cstmt.close();
      }
    }
    catch (SQLException e) {
      debugPrinter.print(e);
      // SQL failures become the unchecked RuntimeImgException with code 703. Stream-type and
      // result-code failures stay IOException.
      throw new RuntimeImgException(703, e);
    }
    return rightInfo;
  }  
    
    
  /**
   * call PL/SQL API mmtk_process to process image
   *
   * @param   command command could be FORMAT=BMP
   * @param   headerlessInfo the headerless information, could be string
   *          "width=256,height=256,interleaving=2,pixelType=RGB,dataType=BYTE"
   * @param   inputInStream the InputStream that connects to data source object, could be bfile and blob
   * @param   outputOutStream the ExtBlobOutputStream that receives the processed image
   *
   * @exception IOException thrown when a stream is not supported or the result code is not 0
   */
  
  public static void process(String command, 
                                  String headerlessInfo,
                                  InputStream inputInStream,
                                  OutputStream outputOutStream)
    throws IOException {
    BLOB inputLob = null;
    BLOB outputLob = null;
    BFILE inputBFile = null;
    boolean inputIsBlob = true;
    int result;

    debugPrinter.print("MMTK process: ");
    debugPrinter.print("Command: " + command);
    debugPrinter.print("HeaderlessInfo: " + headerlessInfo);
    
    //for output stream, only blob is allowed
    if (outputOutStream instanceof ExtBlobOutputStream)
      outputLob = ((ExtBlobOutputStream)outputOutStream).getBLOB();
    else {
      throw new IOException("Can not write to outPutstream other than BlobOutputstrema");
    }

    //finding out whether the output lob is temporary or not
    boolean isTemporary = true;
    try {
      // This is looked up before the call because it decides how parameter 5 is bound below. A
      // failure here is reported as code 703.
      isTemporary = TemporaryLob.isTemporary(null, outputLob);
    }
    catch (SQLException e) {
      debugPrinter.print(e);
      throw new RuntimeImgException(703, e);
    }

    // The output type and its temporary state are checked before the input, so an unsupported
    // output is reported even when the input is also unsupported.
    if (inputInStream instanceof BlobInputStream) {
      inputLob = ((BlobInputStream)inputInStream).getBLOB();
      inputIsBlob = true;
      debugPrinter.print("It is BlobInputStream...");
    }
    else if (inputInStream instanceof BfileInputStream) {
      inputBFile = ((BfileInputStream)inputInStream).getBFILE();
      inputIsBlob = false;
      debugPrinter.print("It is BfileInputStream...");
    }
    else {
      debugPrinter.print(inputInStream.getClass().getName());
      throw new IOException("Can not read from stream other than blob and bfile");
    }
      
    try {
      Connection conn = DriverManager.getConnection("jdbc:default:connection:");
      // Parameters in order are the result code, command, headerless info, source lob and
      // destination blob.
      CallableStatement cstmt = conn.prepareCall("{?=call ORDSYS.ORDImgExtCodec_Pkg.mmtk_process(?, ?, ?, ?)}");
      try {
        cstmt.registerOutParameter(1, Types.INTEGER);      
        cstmt.setString(2, command);
        cstmt.setString(3, headerlessInfo);
        if (inputIsBlob)
        {
          cstmt.setBlob(4, inputLob);
          // length() is a database call, so its SQLException is reported as code 714 like the call
          // itself.
          debugPrinter.print("length of inputLob is " + inputLob.length());
        }
        else
          ((OracleCallableStatement)cstmt).setBfile(4, inputBFile);
      
        cstmt.setBlob(5, outputLob);
      
        //if outputLob is permanent lob, java.sql.Types.BLOB should be registered
        if (!isTemporary)
         cstmt.registerOutParameter(5, Types.BLOB);
      
        debugPrinter.print("PL/SQL statement set ok");
     
        cstmt.execute();
        /** the output is only used when result is 0 */      
        result = cstmt.getInt(1);
        debugPrinter.print("The result of encoding is "+result);
        // A nonzero code aborts before the output locator is reassigned, so outputOutStream keeps
        // its previous lob.
        if (result != 0) {
          throw new IOException("error in decoding");
        }

        //if the output blob is not temporary, assign the updated outputlob to outputOutStream
        if (!isTemporary) {
          // The stream is switched to the returned locator so users of outputOutStream see the lob
          // as updated by the call.
          outputLob = (BLOB)cstmt.getBlob(5);
          ((ExtBlobOutputStream)outputOutStream).setBLOB(outputLob);
        }
        debugPrinter.print("The length of the encoded image is "+outputLob.length());
      }
      finally {
        cstmt.close();
      }
    }
    catch (SQLException e) {
      debugPrinter.print(e);
      // Code 714 covers failures of the processing call itself; setup failures above use 703.
      throw new RuntimeImgException(714, e);
    }
  }  
}
