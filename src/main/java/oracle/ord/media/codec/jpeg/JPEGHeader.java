/*
 * Converts JPEG header information between byte streams and JPEGDecodeParam objects. readHeader
 * walks the marker segments of a JPEG stream up to the first SOS or EOI. It collects the frame
 * size, component sampling, quantization and Huffman tables, restart interval and JFIF/Adobe data,
 * then works out a color ID and fills a JPEGParam. writeTables emits an abbreviated stream of SOI,
 * DQT, DHT and EOI segments, while writeHeader emits a length-prefixed layout of the same
 * parameters plus APPn and COM marker data that is not a JPEG segment sequence. Each public method
 * keeps its stream in the shared m_ins or m_outs field and finishes through close() on success, so
 * an instance should serve one call at a time.
 */
package oracle.ord.media.codec.jpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.ord.media.img.DebugPrinter;

public class JPEGHeader
{
  /**
   * Marker codes are the byte that follows a 0xFF in the stream; the SOF family runs from 192 to
   * 207, with 200 held by M_JPG.
   */
  public static final int M_SOF0 = 192;
  public static final int M_SOF1 = 193;
  public static final int M_SOF2 = 194;
  public static final int M_SOF3 = 195;
  public static final int M_SOF4 = 196;
  public static final int M_SOF5 = 197;
  public static final int M_SOF6 = 198;
  public static final int M_SOF7 = 199;
  public static final int M_JPG = 200;
  public static final int M_SOF9 = 201;
  public static final int M_SOF10 = 202;
  public static final int M_SOF11 = 203;
  public static final int M_SOF12 = 204;
  public static final int M_SOF13 = 205;
  public static final int M_SOF14 = 206;
  public static final int M_SOF15 = 207;

  /**
   * Shares the value 196 with M_SOF4, so readHeader's switch handles 196 as a Huffman table
   * segment and never as a frame header.
   */
  public static final int M_DHT = 196;

  /**
   * Shares 204 with M_SOF12, so readHeader skips such segments as DAC instead of parsing a frame.
   */
  public static final int M_DAC = 204;

  /**
   * Restart markers carry no length or payload, so readHeader passes over them, and over M_TEM,
   * without skipping any bytes.
   */
  public static final int M_RST0 = 208;
  public static final int M_RST1 = 209;
  public static final int M_RST2 = 210;
  public static final int M_RST3 = 211;
  public static final int M_RST4 = 212;
  public static final int M_RST5 = 213;
  public static final int M_RST6 = 214;
  public static final int M_RST7 = 215;

  public static final int M_SOI = 216;

  public static final int M_EOI = 217;
  public static final int M_SOS = 218;

  public static final int M_DQT = 219;
  public static final int M_DNL = 220;

  public static final int M_DRI = 221;
  public static final int M_DHP = 222;

  public static final int M_EXP = 223;

  public static final int M_APP0 = 224;
  public static final int M_APP1 = 225;
  public static final int M_APP2 = 226;
  public static final int M_APP3 = 227;
  public static final int M_APP4 = 228;
  public static final int M_APP5 = 229;
  public static final int M_APP6 = 230;
  public static final int M_APP7 = 231;
  public static final int M_APP8 = 232;
  public static final int M_APP9 = 233;
  public static final int M_APP10 = 234;
  public static final int M_APP11 = 235;
  public static final int M_APP12 = 236;
  public static final int M_APP13 = 237;
  public static final int M_APP14 = 238;
  public static final int M_APP15 = 239;

  public static final int M_TEM = 1;
  public static final int M_COM = 254;

  /**
   * Number of APP14 payload bytes readHeader copies: the signature check reads indexes 0 to 4 and
   * the transform flag comes from index 11.
   */
  public static final int APP14LENGTH = 12;

  /**
   * Set at the start of each public method and used by the private byte helpers; overlapping calls
   * on one instance would share them.
   */
  InputStream m_ins = null;
  OutputStream m_outs = null;

  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  /**
   * Writes the low 16 bits big-endian, e.g. 0x1234 becomes 0x12 then 0x34; higher bits are
   * dropped.
   */
  private void write2Bytes(int value)
    throws IOException
  {
    m_outs.write((byte)((value >> 8) & 0xFF));
    m_outs.write((byte)(value & 0xFF));
  }

  /**
   * OutputStream.write keeps only the low 8 bits, so larger values are truncated, e.g. 0x1FF
   * writes 0xFF.
   */
  private void writeByte(int value)
    throws IOException
  {
    m_outs.write((byte)value);
  }

  /**
   * Returns 0 to 255, or -1 at end of stream; only the marker scan and the SOF size check test for
   * negative results.
   */
  private int readByte()
    throws IOException
  {
    return m_ins.read();
  }

  /**
   * Big-endian: bytes 0x01 0x23 give 0x0123. If either read hits end of stream the result is
   * negative, because -1 fills all the high bits.
   */
  private int read2Bytes()
    throws IOException
  {
    return m_ins.read() << 8 | m_ins.read();
  }

  /**
   * Rewinds a mark-supporting input to the mark set in readHeader, so after a successful read the
   * caller's stream is back at its SOI; an input without mark support stays where parsing stopped.
   * The output stream is closed, so both writers close the stream the caller passed in.
   */
  private void close()
    throws IOException
  {
    if ((m_ins != null) && m_ins.markSupported()) {
      m_ins.reset();
      m_ins = null;
    }
    if (m_outs != null) {
      m_outs.close();
      m_outs = null;
    }
  }

  /**
   * Throws EOFException if the stream ends first; a count of zero or less skips nothing.
   */
  private void skip(int numBytes)
    throws IOException
  {
    m_ins.skipNBytes(numBytes);
  }

  /**
   * Every JPEG marker is the byte 0xFF followed by its code.
   */
  private void writeMarker(int marker)
    throws IOException
  {
    writeByte(255);
    writeByte(marker);
  }

  /**
   * Writes one DQT segment and returns its precision flag, 1 for 16-bit entries and 0 for 8-bit;
   * the table must have at least 64 entries.
   */
  private int writeQTable(JPEGQTable qtable, int componentID)
    throws IOException
  {
    if (qtable == null)
      throw new RuntimeException("Quantization table empty for component: " + componentID);
    int[] table = qtable.getTable();
    if (table == null) {
      throw new RuntimeException("Quantization table empty for component: " + componentID);
    }

    // Any entry above 255 forces 16-bit precision for the whole table.
    int precision = 0;
    for (int i = 0; i < 64; i++) {
      if (table[i] > 255) {
        precision = 1;
      }
    }
    writeMarker(M_DQT);

    // The length counts itself: 2 length bytes + 1 id byte + 64 entries gives 67 for 8-bit, or 2 +
    // 1 + 128 = 131 for 16-bit.
    write2Bytes(precision > 0 ? 131 : 67);

    // Precision goes in the high nibble and the table id in the low nibble, e.g. 16-bit table 1
    // gives 0x11.
    writeByte(componentID + (precision << 4));

    for (int i = 0; i < 64; i++) {
      if (precision > 0) {
        // 16-bit entries are written high byte first.
        writeByte(table[i] >> 8);
      }
      writeByte(table[i] & 0xFF);
    }
    return precision;
  }

  /**
   * Writes one DHT segment: lengths[1..16] hold how many codes have each bit length, index 0 is
   * not written, and the symbols follow; index is the class-and-id byte, with 16 added for AC
   * tables.
   */
  private void writeHTable(JPEGHuffmanTable htable, int index)
    throws IOException
  {
    writeMarker(M_DHT);

    short[] bits = htable.getLengths();
    if (bits == null) {
      throw new RuntimeException("Null bits table in Huffman Table: " + index);
    }

    // The symbol count is the sum of the 16 length counts, e.g. counts summing to 12 give a
    // segment length of 12 + 2 + 1 + 16 = 31.
    int size = 0;
    for (int i = 1; i < 17; i++) {
      size += bits[i];
    }

    write2Bytes(size + 2 + 1 + 16);

    writeByte(index);

    for (int i = 1; i < 17; i++) {
      writeByte(bits[i]);
    }
    short[] symbols = htable.getSymbols();
    if ((symbols == null) || (symbols.length < size))
      throw new RuntimeException("Error in symbols of Huffman Table: " + index);
    // Only the first size symbols are written; any further entries are ignored.
    for (int i = 0; i < size; i++)
      writeByte(symbols[i]);
  }

  /**
   * Produces a tables-only stream: SOI, one DQT per table a component refers to, a DHT for every
   * non-null DC and AC slot, then EOI, after which os is closed. When readHeader reads such a
   * stream back, it reaches EOI without an SOS and marks the image info invalid.
   */
  public void writeTables(JPEGDecodeParam param, OutputStream os)
    throws IOException
  {
    if (os == null) {
      throw new RuntimeException("JPEG header output stream empty");
    }
    m_outs = os;

    writeMarker(M_SOI);

    JPEGQTable qtable = null;
    // Tracks table ids 0 to 3 so components that share a table write it once; a mapping outside 0
    // to 3 throws ArrayIndexOutOfBoundsException.
    boolean[] qTableWritten = new boolean[4];
    for (int i = 0; i < 4; i++)
      qTableWritten[i] = false;
    int qTableID;
    for (int i = 0; i < param.getNumComponents(); i++) {
      qTableID = param.getQTableComponentMapping(i);
      if (!qTableWritten[qTableID]) {
        qTableWritten[qTableID] = true;
        writeQTable(param.getQTable(qTableID), qTableID);
      }
    }

    JPEGHuffmanTable htable = null;
    for (int i = 0; i < 4; i++) {
      htable = param.getDCHuffmanTable(i);
      if (htable != null)
        writeHTable(htable, i);
      htable = param.getACHuffmanTable(i);
      if (htable != null) {
        // Adding 16 sets the class bit that readHeader tests with 0x10 to file the table as AC.
        writeHTable(htable, i + 16);
      }
    }

    writeMarker(M_EOI);

    close();
  }

  /**
   * Serializes the parameters in a layout of its own and closes os; a null param writes nothing
   * and leaves os open.
   */
  public void writeHeader(JPEGDecodeParam param, OutputStream os)
    throws IOException
  {
    if (param == null) {
      return;
    }

    if (os == null) {
      throw new RuntimeException("JPEG header output stream empty");
    }

    m_outs = os;

    // Height and width keep only their low 16 bits; the color id and component count keep their
    // low 8.
    write2Bytes(param.getHeight());
    write2Bytes(param.getWidth());

    writeByte(param.getEncodedColorID());
    writeByte(param.getNumComponents());

    int validInfo = 1;
    int tableInfo = 1;

    if (!param.isImageInfoValid()) {
      validInfo = 0;
    }
    if (!param.isTableInfoValid()) {
      tableInfo = 0;
    }
    // Both flags share one byte, image-info validity in the high nibble and table validity in the
    // low one, so both true gives 0x11 and only tables valid gives 0x01.
    writeByte(validInfo << 4 | tableInfo);

    write2Bytes(param.getRestartInterval());

    debugPrinter.print("Basic info written");

    // Each of the four quantization slots is a count byte, 0 when absent or 64, then 64 two-byte
    // entries whatever the values' size.
    for (int i = 0; i < 4; i++)
    {
      JPEGQTable qtb = param.getQTable(i);
      if (qtb == null) {
        writeByte(0);
      } else {
        int[] table = qtb.getTable();
        if (table == null)
          writeByte(0);
        else {
          writeByte(64);
          for (int j = 0; j < 64; j++) {
            write2Bytes(table[j]);
          }
        }
      }
    }

    JPEGHuffmanTable htbdc = null;
    JPEGHuffmanTable htbac = null;
    for (int i = 0; i < 4; i++) {
      htbdc = param.getDCHuffmanTable(i);
      htbac = param.getACHuffmanTable(i);
      // A slot is written only when both its DC and AC tables exist; if either is missing, a
      // single 0 byte stands for the whole slot and the other table is dropped.
      if ((htbdc == null) || (htbac == null)) {
        writeByte(0);
      }
      else
      {
        writeByte(1);

        short[] bits = htbdc.getLengths();
        // Each array is prefixed with its full length as two bytes and written in full, including
        // index 0 of the lengths array.
        write2Bytes(bits.length);
        for (int j = 0; j < bits.length; j++) {
          writeByte(bits[j]);
        }
        short[] symbols = htbdc.getSymbols();
        write2Bytes(symbols.length);
        for (int j = 0; j < symbols.length; j++) {
          writeByte(symbols[j]);
        }
        bits = htbac.getLengths();
        write2Bytes(bits.length);
        for (int j = 0; j < bits.length; j++) {
          writeByte(bits[j]);
        }
        symbols = htbac.getSymbols();
        write2Bytes(symbols.length);
        for (int j = 0; j < symbols.length; j++) {
          writeByte(symbols[j]);
        }
      }
    }
    // Three bytes per component: quantization table id, then DC id in the high nibble with AC id
    // in the low, then horizontal sampling high with vertical low, e.g. 2 by 1 gives 0x21.
    for (int i = 0; i < param.getNumComponents(); i++) {
      writeByte(param.getQTableComponentMapping(i));

      writeByte(param.getDCHuffmanComponentMapping(i) << 4 | param.getACHuffmanComponentMapping(i));

      writeByte(param.getHorizontalSubsampling(i) << 4 | param.getVerticalSubsampling(i));
    }

    byte[][] data = null;
    // Seventeen marker slots in fixed order, APP0 through APP15 then COM. Each holds a two-byte
    // segment count, then each segment as a two-byte length and its bytes; a null segment is
    // written as length 0 and a missing slot as count 0.
    for (int i = 0; i < 17; i++) {
      int marker = i < 16 ? i + M_APP0 : M_COM;

      data = param.getMarkerData(marker);
      if (data != null) {
        write2Bytes(data.length);
        for (int j = 0; j < data.length; j++) {
          if (data[j] != null) {
            write2Bytes(data[j].length);
            for (int k = 0; k < data[j].length; k++)
              writeByte(data[j][k]);
          }
          else {
            write2Bytes(0);
          }
        }
      }
      else {
        write2Bytes(0);
      }
    }
    close();
  }

  /**
   * Parses markers until the first SOS or EOI and returns a new JPEGParam, copying param only when
   * its component count matches the frame's. Format errors surface as RuntimeException carrying
   * the parser's message, while I/O errors propagate as IOException without rewinding the stream.
   */
  public JPEGDecodeParam readHeader(JPEGDecodeParam param, InputStream ins)
    throws IOException
  {
    int height = 0; int width = 0; int bitPrecision = 0;
    int numComponent = 0;

    JPEGHuffmanTable[] AcHuffmanTables = new JPEGHuffmanTable[4];
    JPEGHuffmanTable[] DcHuffmanTables = new JPEGHuffmanTable[4];

    JPEGQTable[] qTables = new JPEGQTable[4];
    byte[] app0AdobeData = new byte[0];

    byte[] app14AdobeData = null;

    byte adobeTransform = 0;
    int restartInterval = 0;

    // One row per frame component: [0] id, [1] horizontal and [2] vertical sampling, and [3]
    // quantization table id, filled from SOF; [4] DC and [5] AC Huffman table ids are filled from
    // SOS.
    int[][] components = new int[0][0];
    JPEGParam jparam = null;

    int marker = 0; int value = 0; int hsize = 0;
    boolean bIsAdobe = false; boolean inFile = true; boolean progressive = false;
    boolean bIsJFIF = false; boolean haveSof = false;
    boolean haveDht = false; boolean haveEoi = false;
    boolean haveSos = false; boolean haveDqt = false;
    boolean haveDri = false;

    m_ins = ins;

    // Marking with the largest read limit lets close() rewind to the SOI however long the header
    // runs.
    if (m_ins.markSupported()) {
      m_ins.mark(Integer.MAX_VALUE);
    }

    debugPrinter.print("Start to read JPEG Header...");
    try
    {
      value = readByte();
      hsize = readByte();

      // The stream must begin with exactly 0xFF 0xD8; no leading bytes are tolerated.
      if ((value != 255) || (hsize != M_SOI))
      {
        throw new ImageFormatException("Image is not in JPEG format");
      }

      // Each pass consumes one whole marker segment; the loop stops after the first SOS or at EOI,
      // so scan data is never read.
      while ((!haveSos) & (!haveEoi)) {
        // scan to the next marker, skipping fill bytes and stuffed zeros
        marker = 0;
        do
        {
          while (marker != 255) {
            marker = readByte();
            if (marker < 0)
              throw new ImageFormatException("JPEG stream ends before SOS or EOI");
          }
          do
          {
            marker = readByte();
          }while (marker == 255);
        }while (marker == 0);

        debugPrinter.print("Marker: " + marker);

        switch (marker)
        {
        case M_SOF2:
        case M_SOF10:
          // progressive SOF, otherwise handled like the other SOF markers
          progressive = true;
        case M_SOF0:
        case M_SOF1:
        case M_SOF3:
        case M_SOF5:
        case M_SOF6:
        case M_SOF7:
        case M_SOF9:
        case M_SOF11:
        case M_SOF13:
        case M_SOF14:
        case M_SOF15:
          // A second SOF of any listed type is rejected.
          if (haveSof) {
            throw new ImageFormatException("SOF duplicated");
          }

          hsize = read2Bytes();
          // Sample precision byte, read only to advance the stream.
          value = readByte();
          height = read2Bytes();
          width = read2Bytes();
          numComponent = readByte();
          // Removes the 8 fixed bytes (length, precision, height, width, count); each component
          // adds 3, so 3 components need a declared length of 17.
          hsize -= 8;
          // Negative values only arise from reading past end of stream; zero sizes pass.
          if ((height < 0) || (width < 0) || (numComponent < 0))
            throw new ImageFormatException("Empty image");
          if (hsize != numComponent * 3) {
            throw new ImageFormatException("Bad length in SOF header");
          }
          components = new int[numComponent][6];

          for (int i = 0; i < numComponent; i++) {
            components[i] = new int[6];
            components[i][0] = readByte();

            value = readByte();
            // Sampling byte: horizontal factor in the high nibble, vertical in the low, e.g. 0x21
            // gives 2 and 1.
            components[i][1] = (value >> 4 & 0xF);
            components[i][2] = (value & 0xF);
            components[i][3] = readByte();
          }
          haveSof = true;

          break;
        case M_DHT:
          // One DHT segment may carry several tables; hsize tracks the bytes left after the length
          // field.
          hsize = read2Bytes() - 2;
          short[] numBits = new short[17];
          short[] huffTable = new short[256];

          while (hsize > 0)
          {
            value = readByte();
            int size = 0;
            numBits[0] = 0;
            for (int i = 1; i < 17; i++) {
              numBits[i] = (short)readByte();
              size += numBits[i];
            }
            // 17 is the class-and-id byte plus 16 length counts; the symbol count must fit both
            // the 256-entry buffer and the bytes remaining.
            hsize -= 17;
            if ((size > 256) || (size > hsize))
              throw new ImageFormatException("Error in Huffman table");
            for (int i = 0; i < size; i++) {
              huffTable[i] = (short)readByte();
            }
            hsize -= size;

            // Bit 0x10 marks an AC table, e.g. 0x11 is AC table 1 and 0x01 is DC table 1; ids
            // above 3 are rejected.
            if ((value & 0x10) != 0)
            {
              value -= 16;
              if ((value < 0) || (value > 3)) {
                throw new ImageFormatException("Huffman table index error");
              }

              AcHuffmanTables[value] = new JPEGHuffmanTable(numBits, huffTable);
            }
            else
            {
              if ((value < 0) || (value > 3))
              {
                throw new ImageFormatException("Huffman table index error");
              }

              DcHuffmanTables[value] = new JPEGHuffmanTable(numBits, huffTable);
            }
          }

          haveDht = true;
          break;
        case M_APP1:
        case M_APP2:
        case M_APP3:
        case M_APP4:
        case M_APP5:
        case M_APP6:
        case M_APP7:
        case M_APP8:
        case M_APP9:
        case M_APP10:
        case M_APP11:
        case M_APP12:
        case M_APP13:
        case M_APP15:
          // The length field counts its own two bytes, hence the minus 2; these segments are
          // skipped unread.
          skip(read2Bytes() - 2);
          break;
        case M_TEM:
        case M_RST0:
        case M_RST1:
        case M_RST2:
        case M_RST3:
        case M_RST4:
        case M_RST5:
        case M_RST6:
        case M_RST7:
          break;
        case M_DQT:
          hsize = read2Bytes();

          hsize -= 2;

          int[] table = new int[64];
          // Each table costs 65 bytes (id byte plus 64 one-byte entries), and 64 more when 16-bit,
          // so a 67-byte segment holds one 8-bit table and a 132-byte segment holds two.
          for (; hsize > 0; 
            hsize -= 65)
          {
            value = readByte();
            // The high nibble is the precision, 0 for 8-bit entries; the low nibble is the table
            // id, limited to 0 to 3.
            int tabPrec = value >> 4;

            int tabID = value & 0x0F;

            if (tabID >= 4)
              throw new ImageFormatException("Quantization table error");
            for (int j = 0; j < 64; j++) {
              if (tabPrec == 0)
                table[j] = readByte();
              else
                table[j] = read2Bytes();
            }
            qTables[tabID] = new JPEGQTable(table);
            if (tabPrec != 0)
              hsize -= 64;
          }
          haveDqt = true;
          break;
        case M_DNL:
          skip(read2Bytes() - 2);
          break;
        case M_SOI:
          throw new ImageFormatException("SOI duplicated");
        case M_EOI:
          // Reaching EOI before any SOS means the stream holds tables but no image, which later
          // marks the image info invalid.
          haveEoi = true;
          inFile = false;
          break;
        case M_DAC:
          skip(read2Bytes() - 2);
          break;
        case M_DRI:
          // The DRI length must be exactly 4: the length field plus the two-byte interval.
          if (read2Bytes() != 4) {
            throw new ImageFormatException("Error in DRI marker length");
          }

          restartInterval = read2Bytes();

          haveDri = true;
          break;
        case M_APP0:
          hsize = read2Bytes();
          hsize -= 2;
          // At least 14 payload bytes are needed; they overwrite the start of a default APP0
          // buffer, and any further bytes, such as a thumbnail, are skipped. Any APP0 of this
          // length counts as JFIF, without checking its identifier.
          if (hsize < 14) {
            throw new ImageFormatException("Error in length of app0 marker");
          }

          app0AdobeData = JPEGParam.createDefaultAPP0Marker();
          for (int i = 0; i < 14; i++) {
            app0AdobeData[i] = (byte)readByte();
          }
          hsize -= 14;
          bIsJFIF = true;
          if (hsize > 0) {
            skip(hsize);
          }
          break;
        case M_APP14:
          hsize = read2Bytes();
          hsize -= 2;
          // If the payload is shorter than 12 bytes, it is skipped and the segment is not treated
          // as Adobe.
          app14AdobeData = new byte[APP14LENGTH];
          if (hsize >= APP14LENGTH) {
            for (int j = 0; j < APP14LENGTH; j++) {
              app14AdobeData[j] = (byte)readByte();
            }

            hsize -= APP14LENGTH;

            // APP14 must start with "Adobe"
            if ((app14AdobeData[0] != 65) || (app14AdobeData[1] != 100) || (app14AdobeData[2] != 111) || (app14AdobeData[3] != 98) || (app14AdobeData[4] != 101))
            {
              throw new ImageFormatException("Start of APP14 does not match Adobe");
            }

            bIsAdobe = true;

            // Transform flag at offset 11; it selects the color id for 3- and 4-component images.
            adobeTransform = app14AdobeData[11];
          }

          if (hsize > 0) {
            skip(hsize);
          }
          break;
        case M_SOS:
          if (!haveSof)
            throw new ImageFormatException("no SOF marker found");
          // The SOS length is read and ignored; the component entries are read directly.
          read2Bytes();
          int nscans = readByte();
          if (nscans > numComponent)
            throw new ImageFormatException("Bad number of components in SOS header");
          // Table selectors are stored by position in the scan, not by matching component id, so
          // the j-th scan entry fills the j-th frame component; the component selector byte is
          // discarded.
          for (int j = 0; j < nscans; j++) {
            readByte();

            value = readByte();
            components[j][4] = (value >> 4 & 0xF);
            components[j][5] = (value & 0xF);
          }
          haveSos = true;
          break;
        default:
          skip(read2Bytes() - 2);
          break;
        }
      }

      debugPrinter.print("Getting the colorID...");
      // colorID stays 0 for component counts other than 1, 3 or 4, including 0 when no SOF was
      // seen.
      int colorID = 0;
      switch (numComponent)
      {
      case 1:
        colorID = 1;
        break;
      case 3:
        // JFIF takes precedence over Adobe; with neither, the component ids decide, e.g. ids
        // 'R','G','B' give 2 and unrecognized ids default to 3.
        if (bIsJFIF) {
          colorID = 3;
          break;
        }
        if (bIsAdobe) {
          // Adobe transform 0 gives 2; any other value gives 3.
          switch (adobeTransform) {
          case 0:
            colorID = 2;
            break;
          case 1:
            colorID = 3;
            break;
          default:
            colorID = 3;
            break;
          }
          break;
        }
        {
          int id1 = components[0][0];
          int id2 = components[1][0];
          int id3 = components[2][0];
          if ((id1 == 1) && (id2 == 2) && (id3 == 3)) {
            colorID = 3;
          } else if ((id1 == 'R') && (id2 == 'G') && (id3 == 'B')) {
            colorID = 2;
          } else if ((id1 == 'Y') && (id2 == 'C') && (id3 == 'c')) {
            colorID = 5;
          } else {
            colorID = 3;
          }
        }
        break;
      case 4:
        // Adobe transform 0 gives 4 and any other value 11; without an Adobe segment the result is
        // 4.
        if (bIsAdobe) {
          switch (adobeTransform) {
          case 0:
            colorID = 4;
            break;
          case 2:
            colorID = 11;
            break;
          default:
            colorID = 11;
            break;
          }
          break;
        }
        {
          int id1 = components[0][0];
          int id2 = components[1][0];
          int id3 = components[2][0];
          int id4 = components[3][0];
          // guess from the component IDs; the result is not applied
          int guessedID;
          if ((id1 == 1) && (id2 == 2) && (id3 == 3) && (id4 == 4)) {
            guessedID = 7;
          } else if ((id1 == 'R') && (id2 == 'G') && (id3 == 'B') && (id4 == 'A')) {
            guessedID = 6;
          } else if ((id1 == 'Y') && (id2 == 'C') && (id3 == 'c') && (id4 == 'A')) {
            guessedID = 10;
          } else {
            guessedID = 4;
          }
          colorID = 4;
        }
        break;
      default:
        break;
      }

      // The colorID computed above is used only when a new JPEGParam is created; a matching param
      // is copied instead.
      if ((param != null) && (param.getNumComponents() == numComponent))
      {
        debugPrinter.print("Use existing JPEGParam ");
        jparam = new JPEGParam(param);
      }
      else {
        debugPrinter.print("Create a new JPEGParam");
        jparam = new JPEGParam(colorID, numComponent);
      }

      Properties properties = jparam.getProperties();
      if (progressive) {
        debugPrinter.print("Progressive JPEG Image");
        properties.put("interlace_method", "Progressive");
      }
      else {
        properties.put("interlace_method", "None");
      }

      if (bIsJFIF)
      {
        jparam.setMarkerData(M_APP0, new byte[][] { app0AdobeData });

        // The densities are read back from jparam after the APP0 bytes are stored, and are
        // published only when both are nonzero.
        if ((jparam.getXDensity() != 0) && (jparam.getYDensity() != 0))
        {
          properties.put("x_pixels_per_unit", new Float(jparam.getXDensity()));

          properties.put("y_pixels_per_unit", new Float(jparam.getYDensity()));

          // Unit 0 is reported as abstract and 2 as centimeter; 1 and any other value are reported
          // as inch.
          switch (jparam.getDensityUnit()) {
          case 0:
            properties.put("pixel_units", "abstract");

            break;
          case 1:
          default:
            properties.put("pixel_units", "inch");

            break;
          case 2:
            properties.put("pixel_units", "centimeter");
          }

        }

      }

      jparam.setProperties(properties);
      // When any DHT or DQT was seen, all four slots are set, so slots the stream did not define
      // are passed null.
      for (int j = 0; j < 4; j++) {
        if (haveDht) {
          jparam.setACHuffmanTable(j, AcHuffmanTables[j]);

          jparam.setDCHuffmanTable(j, DcHuffmanTables[j]);
        }
        if (haveDqt) {
          jparam.setQTable(j, qTables[j]);
        }
      }

      // Image info counts as valid only when an SOS was reached, that is, when EOI did not end the
      // scan first.
      if (haveEoi)
        jparam.setImageInfoValid(false);
      else {
        jparam.setImageInfoValid(true);
      }

      if (haveSof)
      {
        jparam.setWidth(width);
        jparam.setHeight(height);

        int maxHS = 0; int maxVS = 0;
        for (int j = 0; j < numComponent; j++) {
          if (components[j][1] > maxHS) {
            maxHS = components[j][1];
          }
          if (components[j][2] > maxVS) {
            maxVS = components[j][2];
          }
        }
        // Only the maximum factors are checked, so a component with a zero factor passes if
        // another component has a nonzero one.
        if ((numComponent != 0) && ((maxHS == 0) || (maxVS == 0))) {
          throw new ImageFormatException("JPEG Param, 0 sub_sample factors");
        }

        for (int j = 0; j < numComponent; j++) {
          jparam.setQTableComponentMapping(j, components[j][3]);

          jparam.setHorizontalSubsampling(j, components[j][1]);

          jparam.setVerticalSubsampling(j, components[j][2]);
          // The DC and AC mappings come from the SOS, which is absent when EOI ended the scan.
          if (haveSos) {
            jparam.setDCHuffmanComponentMapping(j, components[j][4]);
            jparam.setACHuffmanComponentMapping(j, components[j][5]);
          }
        }

      }

      if (haveDri) {
        jparam.setRestartInterval(restartInterval);
      }
    }
    catch (ImageFormatException ie)
    {
      debugPrinter.print(ie);
      // Format errors are rethrown unchecked, keeping only the message; close() is skipped on any
      // exception, so the input is not rewound.
      throw new RuntimeException(ie.getMessage());
    }

    close();
    return jparam;
  }

}
