/*
 * Reads the dimensions, length and format strings of an image held in a database BLOB or BFILE,
 * and returns them through one-element output arrays. Each overload wraps the source in a matching
 * input stream and hands it to PropsCore.GetProps. It maps every failure to a numeric code instead
 * of throwing: 0 for success, the ImgException code, 703 if the stream could not be created, 599
 * if the stream's own message cannot be read, and 2 otherwise. Any database error text is returned
 * in mimeType[0].
 */
package oracle.ord.media.img;

import java.sql.SQLException;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

public class PropsAdapter {
    /* API calls for direct table reading (BLOB) */

    public static int getImageProperties(BLOB src,
                                         Integer[] imageheight,
                                         Integer[] imagewidth,
                                         Long[] contentlength,
                                         String[] fileformat,
                                         String[] contentformat,
                                         String[] compressionformat,
                                         String[] mimeType) {
        // Stays 0 only if no catch block below runs.
        int errorNumber = 0;
        String errorStr = "";
        BlobInputStream stream = null;

        // Outputs are filled in order, so if a later assignment fails, the earlier slots keep
        // their new values. Each array needs at least one element; an empty one throws, which is
        // caught below as code 2.
        try {
            stream = new BlobInputStream(src);
            ImgProps props = PropsCore.GetProps(stream);
            imageheight[0] = new Integer(props.getHeight());
            imagewidth[0] = new Integer(props.getWidth());
            contentlength[0] = new Long(props.getLength());
            fileformat[0] = props.getFileFormat();
            contentformat[0] = props.getContentFormat();
            compressionformat[0] = props.getCompressionFormat();
        } catch (ImgException imgEx) {
            errorNumber = imgEx.getErrorCode();
            if (imgEx.hasDBErrorMessage())
                errorStr = imgEx.getDBErrorMessage();
        } catch (SQLException sqlEx) {
            // A null stream means the BlobInputStream constructor itself failed, so 703 separates
            // failing to open the BLOB from failing while reading it, which gives 2.
            errorNumber = (null == stream) ? 703 : 2;
            errorStr = sqlEx.getMessage();
        } catch (Exception e) {
            errorNumber = 2;
            if (null == stream) errorNumber = 703;
        // catch Error to ensure calling program doesn't bomb
        } catch (Error e) {
            errorNumber = 2;
        }

        try {
            // Runs whatever happened above, so a message recorded by the stream is appended even
            // after a successful read. For example, ImgException text "A" plus stream text "B"
            // gives "A\nB".
            if ((null != stream) && stream.hasDBErrorMessage()) {
                if (errorStr.length() > 0)
                    errorStr += "\n";
                errorStr += stream.getDBErrorMessage();
            }
        } catch (Exception e1) {
            // this is bad. can't talk to db.  Nothing to do but something..
            errorNumber = 599;
        // catch Error to ensure calling program doesn't bomb
        } catch (Throwable t1) {
            errorNumber = 2;
        }

        try {
            // mimeType[0] is written only when there is error text; otherwise it keeps whatever
            // the caller passed in.
            if (errorStr.length() > 0)
                mimeType[0] = errorStr;
        } catch (Throwable t2) {
            // catch Throwable to ensure calling program doesn't bomb
            errorNumber = 2;
        }
        return (errorNumber);
    }

    /* API calls for direct table reading (BFILE) */

    public static int getImageProperties(BFILE src,
                                         Integer[] imageheight,
                                         Integer[] imagewidth,
                                         Long[] contentlength,
                                         String[] fileformat,
                                         String[] contentformat,
                                         String[] compressionformat,
                                         String[] mimeType) {
        int errorNumber = 0;
        String errorStr = "";
        BfileInputStream stream = null;

        // Same steps as the BLOB overload but through a BfileInputStream, with the same error
        // codes and message joining.
        try {
            stream = new BfileInputStream(src);
            ImgProps props = PropsCore.GetProps(stream);
            imageheight[0] = new Integer(props.getHeight());
            imagewidth[0] = new Integer(props.getWidth());
            contentlength[0] = new Long(props.getLength());
            fileformat[0] = props.getFileFormat();
            contentformat[0] = props.getContentFormat();
            compressionformat[0] = props.getCompressionFormat();
        } catch (ImgException imgEx) {
            errorNumber = imgEx.getErrorCode();
            if (imgEx.hasDBErrorMessage())
                errorStr = imgEx.getDBErrorMessage();
        } catch (SQLException sqlEx) {
            // Here 703 means the BfileInputStream constructor threw before any reading began.
            errorNumber = (null == stream) ? 703 : 2;
            errorStr = sqlEx.getMessage();
        } catch (Exception e) {
            errorNumber = 2;
            if (null == stream) errorNumber = 703;
        // catch Error to ensure calling program doesn't bomb
        } catch (Error e) {
            errorNumber = 2;
        }

        try {
            // The stream's database message is checked only if the stream was created, so a 703
            // failure reports just the exception text.
            if ((null != stream) && stream.hasDBErrorMessage()) {
                if (errorStr.length() > 0)
                    errorStr += "\n";
                errorStr += stream.getDBErrorMessage();
            }
        } catch (Exception e1) {
            // this is bad. can't talk to db.  Nothing to do but something..
            errorNumber = 599;
        // catch Error to ensure calling program doesn't bomb
        } catch (Throwable t1) {
            errorNumber = 2;
        }

        try {
            // Any failure in this final step, such as an empty mimeType array, still returns 2
            // rather than throwing.
            if (errorStr.length() > 0)
                mimeType[0] = errorStr;
        } catch (Throwable t2) {
            // catch Throwable to ensure calling program doesn't bomb
            errorNumber = 2;
        }
        return (errorNumber);
    }
}
