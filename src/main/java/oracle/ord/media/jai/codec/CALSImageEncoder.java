/*
 * Encodes a rendered image to CALS in two stages. JAI first writes it as GIF into a database
 * temporary BLOB, then the MMTK processor converts that GIF to CALS onto the encoder's output
 * stream. The GIF codec must be registered and able to encode the image with the given parameters,
 * otherwise an error is thrown before any database work.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.codec.jpeg.TemporaryLob;
import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

public class CALSImageEncoder extends ImageEncoderImpl {
    
    private static DebugPrinter debugPrinter = new DebugPrinter(3);
    
    public CALSImageEncoder(OutputStream output, ImageEncodeParam param) {
        super(output, param);
        this.output = output;          
    }
    
    public void encode(RenderedImage image) throws IOException {
        String  type = "gif";
        ImageCodec codec = ImageCodec.getCodec(type);
        
        // A missing GIF codec is reported as error 719, and an image GIF cannot encode as error
        // 720.
        if (null == codec) {
            throw (new RuntimeImgException(719));
        }
        if (!codec.canEncodeImage(image, this.param))
            throw (new RuntimeImgException(720));
       
        try {
            Connection conn = DriverManager.getConnection("jdbc:default:connection");
            BLOB tempBlob = TemporaryLob.getTemporaryLob(conn);
            // The GIF bytes must be complete before MMTK reads them back, hence the explicit close
            // before conversion; the resource block closes the stream again on exit.
            try (BlobOutputStream os = new BlobOutputStream(tempBlob)) {
                ImageEncoder encoder = ImageCodec.createImageEncoder(type, os, this.param);
                encoder.encode(image);
                os.close();  
                debugPrinter.print(new StringBuffer().append("JAI Encoding to ").append(type).append(" done.").toString());
                debugPrinter.print("Now MMTK Encoding the image to cals..." );
                // MMTK reads the BLOB and writes CALS straight to the caller's stream; IOException
                // propagates unchanged, while SQLException becomes error 714.
                MMTKImageProcessor.process("fileformat=cals", "", new BlobInputStream(tempBlob), this.output);
            } finally {
                // The temporary BLOB is freed even when encoding fails.
                TemporaryLob.freeTemporaryLob(conn, tempBlob);
            }
        } catch (SQLException e) {
            throw (new RuntimeImgException(714, e));
        }       
   }
}
