package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * TIFFImageEncoder This class extends from ImageEncodeImpl class to provide
 * common functionality for encoding image file format associated with it.
 *
 * Note:
 *        If the output stream is not seekable, the image is written
 *        uncompressed. Otherwise the first IFD offset in the header may be
 *        corrected after the image data has been written.
 */

public class TIFFImageEncoder extends ImageEncoderImpl {

	/**
	 * Bilevel image with 0 as white (IFD photometric interpretation = 0)
	 */
	private static final int TIFF_BILEVEL_WHITE_IS_ZERO = 0;

	/**
	 * Bilevel image with 0 as black (IFD photometric interpretation = 1)
	 */
	private static final int TIFF_BILEVEL_BLACK_IS_ZERO = 1;

	/**
	 * Color Space of output file. Image with IndexColorModel (IFD
	 * photometric interpretation = 3)
	 */
	private static final int TIFF_PALETTE = 2;

	/**
	 * Color Space of output file. Image needs full color reproduction (IFD
	 * photometric interpretation = 2)
	 */
	private static final int TIFF_FULLCOLOR = 3;

	/**
	 * Color Space of output file. Image with only 1 band and gray
	 * ColorSpace (IFD photometric interpretation = 1)
	 */
	private static final int TIFF_GREYSCALE = 4;

	/**
	 * Color Space of output file. Image written with JPEG compression as
	 * YCbCr (IFD photometric interpretation = 6)
	 */
	private static final int TIFF_YCBCR = 5;

	/**
	 * Uses the specified OutputStream and TIFFEncodeParam instance to create
	 * the TIFFEncoder.
	 */
	public TIFFImageEncoder(OutputStream output, ImageEncodeParam param) {
		super(output, param);
		if (this.param == null)
			this.param = new TIFFEncodeParam();
	}

	public void encode(RenderedImage image) throws IOException {
		TIFFCompressor compressor = null;
		TIFFEncodeParam encodeParam = (TIFFEncodeParam) param;
		RenderedImage img = image;

		int sampleSize[];
		int aColor[];
		int dataType;
		int photometricType;
		long offset;
		long dataOffset;
		long ifdSize;
		int numBand;
		boolean sixteenBits;
		Vector tiffFields = new Vector();

		ColorModel colorModel = null;

		int compression = encodeParam.getCompression();

		// The IFD offset can only be fixed afterwards by seeking, so a non-seekable stream is
		// forced to uncompressed data. There the estimated offset matches the data written.
		if (!(output instanceof SeekableOutputStream)) {
			compression = 1;
		}

		switch (compression) {
		case 1: // none
			compressor = new TIFFNoneCompressor(output, encodeParam);
			break;

		case 2: // CCITT RLE
			compressor = new TIFFHuffmanCompressor(output, encodeParam);
			// The CCITT codes 2, 3 and 4 take only bilevel data.
			img = CvtOps.enforceMonochrome(img);
			break;

		case 4: // CCITT T.6
			compressor = new TIFFFax4Compressor(output, encodeParam);
			img = CvtOps.enforceMonochrome(img);
			break;

		case 3: // CCITT T.4
			compressor = new TIFFFax3Compressor(output, encodeParam);
			img = CvtOps.enforceMonochrome(img);
			break;

		case 32946: // deflate
			compressor = new TIFFDeflateCompressor(output, encodeParam);
			break;

		case 32773: // packbits
			compressor = new TIFFPackbitsCompressor(output, encodeParam);
			break;

		case 5: // LZW
			compressor = new TIFFLZWCompressor(output, encodeParam);
			break;
		case 7: // JPEG

			compressor = new TIFFJPEGCompressor(output, encodeParam);

			// JPEG receives 8-bit gray or 24-bit RGB with no alpha.
			if (ImgUtils.colorModelIsGray(img.getColorModel())) {
				img = CvtOps.enforceGray(img, 8, CvtOps.INTERP_DIRECT,
						CvtOps.ALPHA_NONE);
			} else {
				img = CvtOps.enforceRGB(img, 24, CvtOps.INTERP_DIRECT,
						CvtOps.ALPHA_NONE);
			}
			break;
		default:
			compressor = null;
			break;
		}

		if (compressor == null) {
			throw new RuntimeImgException(
					583);
		}

		int width = img.getWidth();
		int height = img.getHeight();

		SampleModel sm = img.getSampleModel();
		int smNumBands = sm.getNumBands();
		sampleSize = sm.getSampleSize();
		dataType = sm.getDataType();

		if (dataType != DataBuffer.TYPE_BYTE
				&& dataType != DataBuffer.TYPE_USHORT
				&& dataType != DataBuffer.TYPE_SHORT) {
			throw new RuntimeImgException(
					"TIFF encoder supports byte and (unsigned) short data only.",
					720);
		}

		sixteenBits = dataType == DataBuffer.TYPE_USHORT
				|| dataType == DataBuffer.TYPE_SHORT;

		// Palette images must not use 16 bit samples
		colorModel = img.getColorModel();

		if (colorModel != null && colorModel instanceof IndexColorModel
				&& sixteenBits) {
			throw new RuntimeImgException(
					"TIFF encoder does not support (unsigned) short palette images greater than 8.",
					720);
		}

		numBand = 0;
		aColor = null;
		int cmapLen = 0;
		int imageBitDepth = sampleSize[0];
		int colorType = TIFF_FULLCOLOR;
		photometricType = 2;
		int sum = 3;

		if (colorModel instanceof IndexColorModel) {
			IndexColorModel icm = (IndexColorModel) colorModel;
			numBand = icm.getMapSize();

			if (sampleSize[0] == 1) {

				if (numBand != 2) {
					throw new RuntimeImgException(
							"Invalid image - An image with sampleSize of 1 bit must have IndexColorModel with mapsize of 2.",
							720);
				}

				byte r[] = new byte[numBand];
				icm.getReds(r);

				byte g[] = new byte[numBand];
				icm.getGreens(g);

				byte b[] = new byte[numBand];
				icm.getBlues(b);

				if ((((r[0] & 0xff) == 0x00) && ((r[1] & 0xff) == 0xff))
						&& (((g[0] & 0xff) == 0x00) && ((g[1] & 0xff) == 0xff))
						&& (((b[0] & 0xff) == 0x00) && ((b[1] & 0xff) == 0xff))) {
					colorType = TIFF_BILEVEL_BLACK_IS_ZERO;
				}

				else if ((((r[0] & 0xff) == 0xff) && ((r[1] & 0xff) == 0x00))
						&& (((g[0] & 0xff) == 0xff) && ((g[1] & 0xff) == 0x00))
						&& (((b[0] & 0xff) == 0xff) && ((b[1] & 0xff) == 0x00))) {
					colorType = TIFF_BILEVEL_WHITE_IS_ZERO;
				}

				else
					colorType = TIFF_PALETTE;
			} else
				colorType = TIFF_PALETTE;

		} else if ((colorModel == null)
				|| (colorModel.getColorSpace().getType() == ColorSpace.TYPE_GRAY)) {
			if (smNumBands == 1) {
				colorType = TIFF_GREYSCALE;
			} else {
				colorType = TIFF_FULLCOLOR;
				if (compression == 7)
					colorType = TIFF_YCBCR;
			}
		} else {
			colorType = TIFF_FULLCOLOR;
			if (compression == 7)
				colorType = TIFF_YCBCR;
		}

		// colorType constants differ from the TIFF PhotometricInterpretation values. This switch
		// maps them, for example BLACK_IS_ZERO to 1 and WHITE_IS_ZERO to 0.
		switch (colorType) {
		case TIFF_BILEVEL_BLACK_IS_ZERO:
			photometricType = 1;
			cmapLen = 0;
			break;
		case TIFF_BILEVEL_WHITE_IS_ZERO:
			photometricType = 0;
			cmapLen = 0;
			break;
		case TIFF_PALETTE:
			photometricType = 3;
			cmapLen = 0;

			IndexColorModel icm = (IndexColorModel) colorModel;
			numBand = icm.getMapSize();

			// The palette is rounded up to 2, 16 or 256 entries to match a 1, 4 or 8-bit sample
			// depth. For example, 5 entries become 16 entries at 4 bits, so cmapLen is 48.
			if (numBand <= 2) {
				imageBitDepth = 1;
				numBand = 2;
			} else if (numBand <= 16) {
				imageBitDepth = 4;
				numBand = 16;
			} else if (numBand <= 256) {
				imageBitDepth = 8;
				numBand = 256;
			}

			// BitsPerSample must agree with the palette depth, so every band is set to
			// imageBitDepth.
			if (imageBitDepth != sampleSize[0]) {

				for (int i = 0; i < sampleSize.length; i++)
					sampleSize[i] = imageBitDepth;
			}

			byte mapReds[] = new byte[numBand];
			icm.getReds(mapReds);
			byte mapGreens[] = new byte[numBand];
			icm.getGreens(mapGreens);
			byte mapBlues[] = new byte[numBand];
			icm.getBlues(mapBlues);

			aColor = new int[numBand * 3];
			cmapLen = numBand * 3;

			// The ColorMap holds all reds, then all greens, then all blues. Only the first
			// getMapSize entries are filled, and the padding stays 0.
			int index = 0;
			int gIndex = numBand;
			int bIndex = 2 * numBand;
			for (int i = 0; i < icm.getMapSize(); i++) {
				// 8-bit values are scaled to 16 bits by multiplying by 257, so 0xff becomes 65535
				// and 0x80 becomes 32896.
				aColor[index++] = (mapReds[i] & 0xff) * 257;
				aColor[gIndex++] = (mapGreens[i] & 0xff) * 257;
				aColor[bIndex++] = (mapBlues[i] & 0xff) * 257;
			}

			break;
		case TIFF_FULLCOLOR:
			photometricType = 2;
			cmapLen = 0;
			break;
		case TIFF_GREYSCALE:
			photometricType = 1;
			cmapLen = 0;
			// Greyscale images that really use 4 bits are written with BitsPerSample 4.
			if (4 == (ImgUtils.imBitDepth(img)))
				imageBitDepth = 4;

			if (imageBitDepth != sampleSize[0]) {

				for (int i = 0; i < sampleSize.length; i++)
					sampleSize[i] = imageBitDepth;
			}

			break;
		case TIFF_YCBCR:
			photometricType = 6;
			cmapLen = 0;
			break;
		}

		PutField(tiffFields, new TIFFField(256, TIFFField.TIFF_LONG, 1,
				new long[] { (long) width }));
		PutField(tiffFields, new TIFFField(257, TIFFField.TIFF_LONG, 1, new long[] { (long) height }));

		PutField(tiffFields, new TIFFField(258, TIFFField.TIFF_SHORT, smNumBands, sampleSize));

		PutField(tiffFields, new TIFFField(259, TIFFField.TIFF_SHORT, 1,
				new int[] { compression }));
		PutField(tiffFields, new TIFFField(262, TIFFField.TIFF_SHORT, 1,
				new int[] { photometricType }));
		PutField(tiffFields, new TIFFField(277, TIFFField.TIFF_SHORT, 1,
				new int[] { smNumBands }));

		if (encodeParam.getXResolution() > 0) {
			// The cast drops any fraction, so 299.7 becomes 299. The Y resolution is used only
			// when X is positive.
			PutField(tiffFields, new TIFFField(282, TIFFField.TIFF_RATIONAL, 1,
					new long[][] { { (int) encodeParam.getXResolution(), 1 } }));
			PutField(tiffFields, new TIFFField(283, TIFFField.TIFF_RATIONAL, 1,
					new long[][] { { (int) encodeParam.getYResolution(), 1 } }));
		} else {
			// Without a given resolution, 72/1 is used with unit 2, which is inches in TIFF.
			PutField(tiffFields, new TIFFField(282, TIFFField.TIFF_RATIONAL, 1,
					new long[][] {  {72, 1} } ) );
			PutField(tiffFields, new TIFFField(283, TIFFField.TIFF_RATIONAL, 1,
					new long[][] {  {72, 1}  } ) );

		}
		if (encodeParam.getResolutionUnit() > 0)
			PutField(tiffFields, new TIFFField(296, TIFFField.TIFF_SHORT, 1,
					new int[] { encodeParam.getResolutionUnit() }));
		else
			PutField(tiffFields, new TIFFField(296, TIFFField.TIFF_SHORT, 1,
					new int[] { 2 }));
		if (aColor != null)
			PutField(tiffFields, new TIFFField(320, TIFFField.TIFF_SHORT,
					cmapLen, aColor));

		if (sixteenBits) {
			// 339 - SampleFormat
			// set to 1 for unsigned or 2 for signed for each band
			int sampleFormat[] = new int[smNumBands];
			sampleFormat[0] = (dataType == DataBuffer.TYPE_USHORT) ? 1 : 2;
			for (int i = 1; i < smNumBands; i++)
				sampleFormat[i] = sampleFormat[0];

			PutField(tiffFields, new TIFFField(339, TIFFField.TIFF_SHORT,
					smNumBands, sampleFormat));

			// 340 - SMinSampleValue
			// Set to minima of T.SAMPLEFORMAT data type for each band
			int sMinSample[] = new int[smNumBands];

			// Short.MIN_VALUE goes out through writeUnsignedShort as the bit pattern 0x8000.
			sMinSample[0] = (dataType == DataBuffer.TYPE_USHORT) ? 0
					: Short.MIN_VALUE;
			for (int i = 1; i < smNumBands; i++)
				sMinSample[i] = sMinSample[0];
			PutField(tiffFields, new TIFFField(340, TIFFField.TIFF_SHORT,
					smNumBands, sMinSample));

			// 341 - SMaxSampleValue
			// Set to maxima of T.SAMPLEFORMAT data type for each band.
			int sMaxSample[] = new int[smNumBands];
			sMaxSample[0] = (dataType == DataBuffer.TYPE_USHORT) ? ((1 << 16) - 1)
					: Short.MAX_VALUE;
			for (int i = 1; i < smNumBands; i++)
				sMaxSample[i] = sMaxSample[0];
			PutField(tiffFields, new TIFFField(341, TIFFField.TIFF_SHORT,
					smNumBands, sMaxSample));
		}

		long counter;
		boolean seekSupported = (output instanceof SeekableOutputStream);
		// ifdSize is the byte count of one uncompressed row. For example, width 100, 1 bit and 1
		// band gives ceil(12.5) = 13.
		ifdSize = (long) Math.ceil((sampleSize[0] / 8.0) * width * smNumBands);

		// If the first IFD offset is odd, add 1 byte to make it even
		offset = 8 + (long) height * ifdSize;
		if (offset % 2 != 0)
			offset += 1;
		writeFileHeader(offset);

		dataOffset = compressor.encode(img, tiffFields, 8);

		// A zero pad byte keeps the directory on an even offset, as TIFF requires word-aligned
		// offsets.
		if (dataOffset % 2 != 0) {
			int footer = 0;
			output.write(footer);
			dataOffset = dataOffset + 1;
		}

		// The header offset is a guess that assumes uncompressed data. When compressed data is
		// shorter or longer, the real IFD position is patched into header bytes 4..7. The stream
		// is then returned to the end, so the directory follows the data.
		if ((dataOffset + 8) != offset) {
			if (!seekSupported) {
				throw new RuntimeImgException(
						"Can't rewind to correct first IFD offset",
						719);
			} else {
				SeekableOutputStream sos = (SeekableOutputStream) output;
				counter = sos.getFilePointer();
				// Byte 4 is where writeFileHeader put the first IFD offset.
				sos.seek(4);
				writeLong(counter);
				sos.seek(counter);
				offset = counter;
			}
		}

		writeDirectory(tiffFields, offset, 0);

	}

	/**
	 * Writes the TIFF file header.
	 *
	 * @param offsetToFirstIFD
	 *            the file offset to the first IFD of the TIFF file.
	 */
	private void writeFileHeader(long offsetToFirstIFD) throws IOException {

		// Big-endian tiff file header writing only
		//
		output.write('M');
		output.write('M');
		output.write(0);
		output.write(42);

		writeLong(offsetToFirstIFD);
	}

	/**
	 * Writes a directory.
	 *
	 * @param tiffFields
	 *            a vector of TIFF fields.
	 * @param offsetToIFD
	 *            the file offset where this directory begins.
	 * @param offsetToNextIFD
	 *            the file offset to the next IFD (0 if none).
	 */

	private void writeDirectory(Vector tiffFields, long offsetToIFD,
			long offsetToNextIFD) throws IOException {
		int numTIFFFields = tiffFields.size();

		//
		// Calculate the size of the Directory and list of values
		// Actually, the number of bytes of values only include those more than 4
		// bytes.  For values less than 4 byte, it is written directly to the
		// Disk.
		//

		// Offset after the directory entry
		long offsetAfterDirectoryEntries = offsetToIFD + 12
				* numTIFFFields + 4 + 2;

		// Offset to the location where free data block can be dumped
		long dynamicOffset = offsetAfterDirectoryEntries;
		// Create list of fields with values > 4 bytes
		Vector fieldsToWrite = new Vector();

		//
		// Write # directory entries = 2 bytes
		//
		writeUnsignedShort(numTIFFFields);

		// Each directory entry uses 12 bytes
		for (int i = 0; i < numTIFFFields; i++) {
			TIFFField field = (TIFFField) tiffFields.get(i);

			// Write the tag
			writeUnsignedShort(field.getTag());

			int fieldType = field.getType();

			writeUnsignedShort(fieldType);
			int numValues = field.getCount();

			writeLong(numValues);
			// Values that fit in 4 bytes sit inline in the entry. Larger ones, such as RATIONAL at
			// 8 bytes each or a long ColorMap, are written after the directory at dynamicOffset.
			if (numValues * sizeOfType[fieldType] > 4) {
				//
				// Write field with > 4 bytes of values.
				//	Must specify the offset of the data field
				// fieldsToWrite is the list of fields with data values > 4 bytes
				//
				writeLong(dynamicOffset);
				dynamicOffset += (numValues * sizeOfType[fieldType]);
				fieldsToWrite.add(new Integer(i));
			} else {
				//
				// For field with total bytes of values less than 4 bytes,
				// write value to the file
				//
				writeValuesAsFourBytes(field);
			}
		}

		//
		// Write the offset of the next IFD, then the field values > 4 bytes.
		// Offset of data field is specified above.
		//
		writeLong(offsetToNextIFD);

		// The overflow values must be written in the same order the offsets were given out above.
		// Otherwise each entry points at another field's data.
		for (int i = 0; i < fieldsToWrite.size(); i++) {
			writeValues((TIFFField) tiffFields.get(((Integer) fieldsToWrite
					.elementAt(i)).intValue()));
		}
	}

	/**
	 * Size of each TIFF field type.
	 */
	private static final int sizeOfType[] = { 0, 1, // TIFF_BYTE
			1, // TIFF_ASCII
			2, // TIFF_SHORT
			4, // TIFF_LONG
			8, // TIFF_RATIONAL
			1, // TIFF_SBYTE
			1, // TIFF_UNDEFINED
			2, // TIFF_SSHORT
			4, // TIFF_SLONG
			8, // TIFF_SRATIONAL
			4, // TIFF_FLOAT
			8 // TIFF_DOUBLE
	};

	/**
	 * Writes four-bytes of TIFFField values to the file.
	 *
	 * @param field
	 *            Write out the values of the field to a 4 byte block on disk.
	 */
	private void writeValuesAsFourBytes(TIFFField field) throws IOException {
		int type = field.getType();
		int count = field.getCount();
		switch (type) {
		case TIFFField.TIFF_BYTE:
			byte bvalues[] = field.getAsBytes();
			for (int j = 0; j < count; j++)
				output.write(bvalues[j]);

			// Pads inline BYTE values to a full 4 bytes.
			for (int j = 0; j < 4 - count; j++)
				output.write(0);
			break;

		case TIFFField.TIFF_SHORT:
			int svalues[] = field.getAsInts();
			for (int j = 0; j < count; j++)
				writeUnsignedShort(svalues[j]);

			// Pads inline SHORT values to a full 4 bytes. Callers only reach this with at most two
			// shorts.
			for (int j = 0; j < 2 - count; j++)
				writeUnsignedShort(0);

			break;

		case TIFFField.TIFF_LONG:
			long lvalues[] = field.getAsLongs();
			for (int j = 0; j < count; j++)
				writeLong(lvalues[j]);
			break;

		case TIFFField.TIFF_SBYTE:
		case TIFFField.TIFF_UNDEFINED:
		case TIFFField.TIFF_ASCII:
			break;
		case TIFFField.TIFF_RATIONAL:
			break;
		case TIFFField.TIFF_SSHORT:
			break;

		case TIFFField.TIFF_SLONG:
			break;

		case TIFFField.TIFF_SRATIONAL:
			break;

		case TIFFField.TIFF_FLOAT:
			break;
		case TIFFField.TIFF_DOUBLE:
			break;
		}

	}

	/**
	 * Writes the values of the field to file location the position of which is
	 * the current file pointer.
	 */

	private void writeValues(TIFFField field) throws IOException {
		int type = field.getType();
		int count = field.getCount();
		switch (type) {
		case TIFFField.TIFF_BYTE:
		case TIFFField.TIFF_UNDEFINED:
			byte bvalues[] = field.getAsBytes();
			for (int j = 0; j < count; j++)
				output.write(bvalues[j]);
			break;

		case TIFFField.TIFF_SHORT:
			int svalues[] = field.getAsInts();
			for (int j = 0; j < count; j++)
				writeUnsignedShort(svalues[j]);
			break;

		case TIFFField.TIFF_LONG:
			long lvalues[] = field.getAsLongs();
			for (int j = 0; j < count; j++)
				writeLong(lvalues[j]);
			break;

		case TIFFField.TIFF_RATIONAL:
			long rvalues[][] = field.getAsRationals();
			for (int j = 0; j < count; j++) {
				writeLong(rvalues[j][0]);
				writeLong(rvalues[j][1]);
			}
			break;

		case TIFFField.TIFF_SBYTE:
			break;
		case TIFFField.TIFF_ASCII:
			break;
		case TIFFField.TIFF_SSHORT:
			break;

		case TIFFField.TIFF_SLONG:
			break;

		case TIFFField.TIFF_SRATIONAL:
			break;

		case TIFFField.TIFF_FLOAT:
			break;

		case TIFFField.TIFF_DOUBLE:
			break;
		}
	}

	/**
	 * Writes a specified unsigned short to the output stream.
	 */
	private void writeUnsignedShort(int v) throws IOException {
		output.write((v & 0xff00) >>> 8);
		output.write((v & 0x00ff));
	}

	/**
	 * Writes a specified long to the output stream.
	 */
	private void writeLong(long v) throws IOException {
		output.write((int) ((v & 0xff000000L) >>> 24));
		output.write((int) ((v & 0x00ff0000) >>> 16));
		output.write((int) ((v & 0x0000ff00) >>> 8));
		output.write((int) v & 0xff);

	}

	/**
	 * Linear search by tag. Returns null when the tag is absent.
	 */
	static TIFFField GetField(Vector tiffFields, int tag) {
		TIFFField field;
		int i = 0;

		while (i < tiffFields.size()) {
			field = (TIFFField) tiffFields.get(i++);
			if (field.getTag() == tag)
				return field;
		}
		return null;
	}

	/**
	 * Keeps tiffFields sorted by ascending tag, as TIFF directories require. A field with an
	 * existing tag replaces the old one.
	 */
	static void PutField(Vector tiffFields, TIFFField field) {
		int i;

		for (i = 0; i < tiffFields.size(); i++) {
			TIFFField tField = (TIFFField) tiffFields.elementAt(i);
			if (tField.getTag() == field.getTag()) {
				tiffFields.removeElementAt(i);
				break;
			} else if (tField.getTag() > field.getTag())
				break;
		}
		tiffFields.insertElementAt(field, i);
	}

}
