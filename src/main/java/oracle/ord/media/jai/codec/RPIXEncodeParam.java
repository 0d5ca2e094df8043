/*
 * Holds the options for encoding an RPIX image: which source channel feeds red, green and blue,
 * the interleave layout, pixel and scanline order, and compression. A new instance starts with
 * channels 1, 2 and 3 and the first constant of each option group. Each setter checks its value
 * against the group's constants and throws ImgException with code 599 when there is no match, so
 * values passed through the setters stay within the listed constants. Getters return the stored
 * ints unchanged.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import oracle.ord.media.img.ImgException;

public class RPIXEncodeParam implements ImageEncodeParam, Cloneable {
   /**
    * The constructor overwrites these zero initializers, so a new instance never reports 0 for any
    * option.
    */
   int redChannel = 0;
   int greenChannel = 0;
   int blueChannel = 0;
   int interleave = 0;
   int pixelOrder = 0;
   int scanlineOrder = 0;
   int compression = 0;
   /**
    * Each option group numbers its constants from 1, and its setter accepts only those values.
    */
   public static final int INTERLEAVE_BIP = 1;
   public static final int INTERLEAVE_BIL = 2;
   public static final int INTERLEAVE_BSQ = 3;
   public static final int PIXEL_ORDER_NORMAL = 1;
   public static final int PIXEL_ORDER_REVERSE = 2;
   public static final int SCANLINE_ORDER_NORMAL = 1;
   public static final int SCANLINE_ORDER_INVERSE = 2;
   public static final int COMPRESSION_NONE = 1;
   public static final int COMPRESSION_FAX3 = 2;
   public static final int COMPRESSION_FAX4 = 3;

   public RPIXEncodeParam() {
      this.redChannel = 1;
      this.greenChannel = 2;
      this.blueChannel = 3;
      this.interleave = INTERLEAVE_BIP;
      this.pixelOrder = PIXEL_ORDER_NORMAL;
      this.scanlineOrder = SCANLINE_ORDER_NORMAL;
      this.compression = COMPRESSION_NONE;
   }

   /**
    * Object.clone copies every field, and because all of them are ints, the copy's options change
    * independently of the original's.
    */
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   public int getInterleave() {
      return this.interleave;
   }

   public void setInterleave(int interleave) throws ImgException {
      switch (interleave) {
         case INTERLEAVE_BIP:
         case INTERLEAVE_BIL:
         case INTERLEAVE_BSQ:
            this.interleave = interleave;
            return;
         default:
            // An unlisted value leaves the current interleave unchanged; every setter here raises
            // the same error code, 599.
            throw new ImgException("Illegal value set for RPIX image interleave", 599);
      }
   }

   public int getPixelOrder() {
      return this.pixelOrder;
   }

   public void setPixelOrder(int pixelOrder) throws ImgException {
      switch (pixelOrder) {
         case PIXEL_ORDER_NORMAL:
         case PIXEL_ORDER_REVERSE:
            this.pixelOrder = pixelOrder;
            return;
         default:
            throw new ImgException("Illegal value set for RPIX image pixel order", 599);
      }
   }

   public int getScanlineOrder() {
      return this.scanlineOrder;
   }

   public void setScanlineOrder(int scanlineOrder) throws ImgException {
      switch (scanlineOrder) {
         case SCANLINE_ORDER_NORMAL:
         case SCANLINE_ORDER_INVERSE:
            this.scanlineOrder = scanlineOrder;
            return;
         default:
            throw new ImgException("Illegal value set for RPIX image scanline order", 599);
      }
   }

   public int getRedChannel() {
      return this.redChannel;
   }

   public int getGreenChannel() {
      return this.greenChannel;
   }

   public int getBlueChannel() {
      return this.blueChannel;
   }

   public void setChannels(int redChannel, int greenChannel, int blueChannel) throws ImgException {
      // Together these checks accept only an ordering of 1, 2 and 3: (3, 2, 1) passes, (1, 1, 2)
      // fails because red equals green, and (1, 2, 4) fails the upper bound.
      if (redChannel >= 1 && greenChannel >= 1 && blueChannel >= 1 && redChannel <= 3 && greenChannel <= 3 && blueChannel <= 3 && redChannel != greenChannel && redChannel != blueChannel && (greenChannel != blueChannel || greenChannel == 0)) {
         // All three fields are assigned only after the whole check passes, so a rejected call
         // keeps the previous mapping.
         this.redChannel = redChannel;
         this.greenChannel = greenChannel;
         this.blueChannel = blueChannel;
      } else {
         throw new ImgException("Illegal value set for RPIX channel", 599);
      }
   }

   public int getCompression() {
      return this.compression;
   }

   /**
    * Any value other than the three compression constants throws and keeps the current setting.
    */
   public void setCompression(int compression) throws ImgException {
      switch (compression) {
         case COMPRESSION_NONE:
         case COMPRESSION_FAX3:
         case COMPRESSION_FAX4:
            this.compression = compression;
            return;
         default:
            throw new ImgException("Illegal value set for RPIX image compression", 599);
      }
   }
}
