package oracle.ord.media.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.ord.media.img.CvtAdapter;
import oracle.ord.media.img.PropsAdapter;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

/**
 * Plays the database's part for the image library, and no more: it loads
 * the stand-in of the database's own connection, holds an image file in a
 * BLOB (or opens it as a BFILE) and calls the Java stored procedures as the
 * database would, printing what they return.
 * <pre>
 * convert       in out command [headerless description]   (source in a BLOB)
 * convert-bfile in out command [headerless description]   (source a BFILE)
 * props         in                                        (source in a BLOB)
 * props-bfile   in                                        (source a BFILE)
 * </pre>
 */
public class DatabaseExample
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2 || (args[0].startsWith("convert") && args.length < 4))
    {
      System.err.println("usage: convert|convert-bfile in out command [headerless]"
                         + " | props|props-bfile in");
      System.exit(1);
    }
    Class.forName("oracle.jdbc.DefaultConnectionDriver");
    boolean bfile = args[0].endsWith("-bfile");
    BFILE file = new BFILE(args[1]);
    BLOB lob = bfile ? null : new BLOB(Files.readAllBytes(Paths.get(args[1])));
    int error;
    if (args[0].startsWith("convert"))
    {
      String ft = args.length > 4 ? args[4] : "";
      BLOB[] dst = { new BLOB() };
      String[] msg = { null };
      error = bfile ? CvtAdapter.imageConvert(ft, args[3], file, dst, msg)
                    : CvtAdapter.imageConvert(ft, args[3], lob, dst, msg);
      if (error == 0)
      {
        Files.write(Paths.get(args[2]), dst[0].getBytes(1, (int) dst[0].length()));
        System.out.println("wrote " + dst[0].length() + " bytes to " + args[2]);
      }
      System.out.println("error = " + error);
      System.out.println("message = " + msg[0]);
    }
    else
    {
      Integer[] h = { null }, w = { null };
      Long[] len = { null };
      String[] ff = { null }, cf = { null }, comp = { null }, mime = { null };
      error = bfile ? PropsAdapter.getImageProperties(file, h, w, len, ff, cf, comp, mime)
                    : PropsAdapter.getImageProperties(lob, h, w, len, ff, cf, comp, mime);
      System.out.println("error = " + error);
      System.out.println("height = " + h[0]);
      System.out.println("width = " + w[0]);
      System.out.println("contentLength = " + len[0]);
      System.out.println("fileFormat = " + ff[0]);
      System.out.println("contentFormat = " + cf[0]);
      System.out.println("compressionFormat = " + comp[0]);
      System.out.println("mimeType = " + mime[0]);
    }
  }
}
