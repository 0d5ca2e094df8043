/*
 * Holds the encoder's one option, whether to write the GIF interlaced, which defaults to false;
 * clone returns a field-by-field copy through Object.clone, which is enough because the only state
 * is a boolean.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class GIFEncodeParam implements ImageEncodeParam, Cloneable {

    private boolean interlaced = false;
    
    public GIFEncodeParam() {
        interlaced = false;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setInterlaced(boolean useInterlacing) {
        interlaced = useInterlacing;      
    }

    public boolean isInterlaced() {
        return interlaced;      
    }
        
}
