/*
 * Plugs the GIF format into the JAI codec framework: streams are recognized by their first four
 * bytes, decoding is handed to GIFImageDecoder and encoding to GIFImageEncoder, and images whose
 * transfer type is wider than a byte are refused. The decode and encode parameter classes are
 * resolved by name on first request and cached in static fields shared by all instances.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.OutputStream;

public final class GIFCodec extends ImageCodec {
   
    static Class decodeParamClass;
    static Class encodeParamClass;
    
    public GIFCodec() {}

    public String getFormatName() {
        return "gif";
    }

    public int getNumHeaderBytes() {
        return 4; // GIF87 or GIF89
    }

    /**
     * Reads indexes 0 to 3 without a length check, so the caller must supply at least
     * getNumHeaderBytes() bytes; both "GIF87a" and "GIF89a" match because only the common "GIF8"
     * prefix is compared.
     */
    public boolean isFormatRecognized(byte[] header) {
        return header[0] == (byte)'G' && 
               header[1] == (byte)'I' && 
               header[2] == (byte)'F' && 
               header[3] == (byte)'8';
    }

    public Class getDecodeParamClass() {
        return decodeParamClass == null ? (decodeParamClass = lookupClass("oracle.ord.media.jai.codec.GIFDecodeParam")) : decodeParamClass;
    }
    
    protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
        return new GIFImageDecoder(src, param);
    }

    public Class getEncodeParamClass() {
        return encodeParamClass == null ? (encodeParamClass = lookupClass("oracle.ord.media.jai.codec.GIFEncodeParam")) : encodeParamClass;
    }
    
    /**
     * TYPE_BYTE and any type not listed in the switch fall through; a null param is accepted.
     */
    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
        int dataType = im.getSampleModel().getTransferType();
        switch (dataType) {
        case DataBuffer.TYPE_USHORT:
        case DataBuffer.TYPE_SHORT:
        case DataBuffer.TYPE_INT:
        case DataBuffer.TYPE_FLOAT:
        case DataBuffer.TYPE_DOUBLE:
         return false; //GIF encoding only allowed for byte data
        }
        
           if (param != null && !(param instanceof GIFEncodeParam)) {
            return false;
        }
        return true;
    }
    
    protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
        return new GIFImageEncoder(dst, param);
    }
    
    /**
     * Converts the checked ClassNotFoundException into an unchecked error so the lazy getters need
     * no throws clause.
     */
    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
