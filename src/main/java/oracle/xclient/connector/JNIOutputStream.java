/*
 * Output stream whose bytes all go to native code, which identifies each stream by this object's
 * toString() value. The constructor opens the target by URL, and every write variant forwards
 * bytes to a native call. close releases the native side, and finalize does the same if close was
 * never called.
 */
package oracle.xclient.connector;

import java.io.IOException;
import java.io.OutputStream;

public class JNIOutputStream extends OutputStream
{
    private boolean    isClosed;
    private int	       m_curpos;
    private int	       m_length;
    private byte []    bytes;


    public JNIOutputStream (String urlStr) throws IOException
	{
	    isClosed = false;
	    m_curpos = 0;
	    m_length = 0;
	    // One-byte buffer reused by every write(int) call.
	    bytes = new byte[1];

	    // toString() is the id for all native calls, so it must stay the same for the object's
	    // life.
	    open (urlStr, this.toString());
	}

    public void write (int b) throws IOException
	{
	    bytes[0] = (byte)b;
	    writeNative (bytes, toString());
	}

	public void write (byte [] bytes) throws IOException
	{
	    writeNative (bytes, toString());
	}

    public void write (byte [] bytes, int offset, int length) throws IOException
	{
	    // Checks bounds before native code sees the array; offset 4 with length 8 on a 10-byte
	    // array fails because 12 > 10.
	    if (offset < 0) throw new IOException ("Cannot start from negative offset when writing to buffer");
	    if (offset+length > bytes.length) throw new IOException ("Cannot write " + length +
					       " bytes into buffer starting at offset " + offset);
	    
	    writeNativeSection (bytes, toString(), offset, length);
	}
    
    public void  empty () throws IOException
	{
	    emptyNative(toString());
	}

    public native int         writeNative (byte [] bytes, String id) throws IOException;
    public native int         writeNativeSection (byte [] bytes, String id, int offset, int length) throws IOException;
    public native void        emptyNative ( String id ) throws IOException;    

    private native void open(String name, String id) throws IOException;
    private native void nativeClose ( String id ) throws IOException;

    public void close () throws IOException
	{
	    nativeClose (toString());
	    // Marked closed only after the native close succeeds.
	    isClosed = true;
	}

    public void finalize () throws IOException
	{
	    // The isClosed flag prevents a second native close after close().
	    if (!isClosed)
		nativeClose (this.toString());
	}

	public static void main ( String [] args ) throws Exception
	{
		JNIStream is = new JNIStream ("http://docs-host.example/~user/test.xml");
		
		byte [] b = new byte[128];
		int read = is.read(b);
		// Math.max turns a -1 end-of-stream result into an empty string instead of an exception.
		String s = new String (b, 0, Math.max (read, 0));
		System.out.println(s);

	}

}
