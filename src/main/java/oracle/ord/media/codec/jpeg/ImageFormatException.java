package oracle.ord.media.codec.jpeg;

/**
 * Signals a JPEG stream that cannot be read or written.
 */
public class ImageFormatException extends RuntimeException
{
  public ImageFormatException(String message)
  {
    super(message);
  }
}
