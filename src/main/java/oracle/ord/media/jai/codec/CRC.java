/*
 * Computes a table-driven CRC-32 over byte ranges; callers chain calls by passing the previous
 * result back in.
 */
package oracle.ord.media.jai.codec;

class CRC {
    private static int[] crcTable = new int[256];
    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ (c >>> 1);
                else
                    c = (c >>> 1);
            }
            crcTable[n] = c;
        }
    }
  
    public static int updateCRC(int crc, byte[] buf, int offset, int length) {
        int c = crc;
        for (int n = 0; n < length; n++) {
            // Masking turns the sign-extended byte into an index from 0 to 255; no initial or
            // final inversion is applied here.
            int index = (c ^ buf[offset + n]) & 0xff;
            c = crcTable[index] ^ (c >>> 8);
        }
        return c;
    }
}
