package oracle.ord.media.codec.jpeg;

/**
 * A JPEG encoder (see JPEGImageEncoderImpl).
 */
public interface JPEGImageEncoder
{
}
