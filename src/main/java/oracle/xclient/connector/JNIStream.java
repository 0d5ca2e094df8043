package oracle.xclient.connector;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an internal class
 * This is a wrapper class for the InputStream. The functions of the <code>InputStream </code>
 * is used by the renderers to do the actual Rendering. It reads data from the 
 * Stream and depending its available or not, the data is retrieved. 
 * @see  java.io.InputStream 
 */
 
public class JNIStream extends InputStream {

	/**
	 * Bytes charbuf[m_curpos, m_length) are buffered from the last native read and not yet handed
	 * out; when m_curpos reaches m_length the next read goes back to native code.
	 */
	private byte charbuf[] = new byte[1024];
	private boolean isClosed = false, isFinished = false;
	private int m_curpos = 0, m_length = 0;
	private boolean isOneTimeRead = false;
	private int m_errorCode = -1;
	
	/** 
		Create a new JNIStream class attached to the given Resource URL. This
		is where the instance is initialized .. at this point, the 
		native <code> open</code> method is called providing
		the URL of the data and the identity of this instance. <p>
		After the Native open method is successful, we also query the native
		counterpart on whether the given resource URL serves one-time.
		An example is isOneTimeRead("http://myserver/servlet.do?foo=bar") =>true
		and isOneTimeRead("http://myotherserver/myattachment.xml") => false
		<p>
		If the open fails with a message carrying an HTTP error code, a
		<code>JNIIOException</code> with that code is thrown.
	 */ 
	public JNIStream (String resUrl) throws IOException {
		JNICLogger.logMessage (JNICLogger.lsDebug1, "Trying to open stream "+resUrl);
		try {
			// Every native call passes this.toString() as the key for this instance. This class
			// does not override toString, so the key stays fixed for the object's life.
			open (resUrl, this.toString());
		} catch (IOException ioe) {
			String HTTP_CODE_KEYWORD = "HTTP Error Code ";
			int idx_in_str, idx_after_kw;
			int httpErrorCode;
			String msg;
			String subMsg;

			idx_after_kw = HTTP_CODE_KEYWORD.length();
			msg = ioe.getMessage();

			// Example: the message "open failed: HTTP Error Code 404" gives subMsg "404" and code
			// 404. Any text after the digits, as in "404 Not Found", makes parseInt fail, and the
			// original exception is rethrown.
			idx_in_str = msg.indexOf (HTTP_CODE_KEYWORD);

			if (idx_in_str != -1) {
				subMsg = msg.substring (idx_in_str+idx_after_kw);
				try {
					httpErrorCode = Integer.parseInt (subMsg);
					JNICLogger.logMessage (JNICLogger.lsError, "Failed to load \""+resUrl+"\".  Failed with HTTP Error Code "+httpErrorCode);
					// This is thrown inside a try that only catches NumberFormatException, so it
					// leaves the constructor.
					throw new JNIIOException (ioe.getMessage(), httpErrorCode);
				} catch (NumberFormatException nfe) {
					// no numeric code, rethrow the original exception
				}
			} 
			throw ioe;
		} 
		// This is reached only after open succeeded, so native code already knows this instance.
		isOneTimeRead = nativeIsOneTimeRead (this.toString());
		return;
	}

	public int read () throws IOException {
		if (isClosed) {
			return -1;
		}
		if (isFinished) {
			return -1;
		}
		if (m_curpos < m_length) {
			// The mask maps a signed byte to 0..255, so a data byte 0xFF returns 255 and -1 keeps
			// meaning end of stream.
			return charbuf[m_curpos++] & 0xFF;
		} else if (m_curpos == m_length) {
			// A negative length from native code marks end of data; isFinished then makes every
			// later read return -1 without calling native again.
			m_length = readNative (charbuf, this.toString());
			if (m_length < 0) {
				isFinished = true;
				return -1;
			} else {
				// The first byte of the new chunk is returned here, so the cursor starts at 1, not
				// 0.
				m_curpos = 1;
				return charbuf[0] & 0xFF;
			}
		} else {
			return -1;
		}
	}
	
	public void mark () {
		return;
	}
	public boolean markSupported () {
		return false;
	}
	public void reset () throws IOException {
		throw new IOException ();
	}
	
	/**
	 * This counts only the buffered bytes and never calls native code.
	 */
	public int available () {
		if (isClosed || isFinished) {
			return 0;
		}
		return m_length - m_curpos;
	}

	public int read (byte[] b, int off, int len) throws IOException {
		if (isClosed) {
			return -1;
		}
		if (isFinished) {
			return -1;
		}
		int cnt;

		// The refill happens only when the buffer is drained. A call returns at most the bytes
		// left in the current chunk, which can be fewer than len.
		if (m_curpos == m_length) {
			m_length = readNative (charbuf, this.toString());
			if (m_length < 0) {
				isFinished = true;
				return -1;
			} else {
				m_curpos = 0;
			}
		}
		if (off >= b.length) {
			throw new IOException ("off is greater than length of buffer");
		}
		if (off+len > b.length) {
			throw new IOException ("len bytes to read is greater than size of buffer");
		}
		cnt = m_length - m_curpos;
		cnt = (len < cnt) ? len : cnt;
		for (int i = 0; i < cnt; i++) {
			b[i+off] = charbuf[m_curpos];
			m_curpos++;
		}
		return cnt;
	}

	public int read (byte[] b) throws IOException {
		if (isClosed) {
			return -1;
		}
		if (isFinished) {		
			return -1;
		}
		int cnt;

		if (m_curpos == m_length) {
			m_length = readNative (charbuf, this.toString());
			if (m_length < 0) {
				isFinished = true;
				return -1;
			} else {
				m_curpos = 0;
			}
		}
		cnt = m_length - m_curpos;
		// The count is capped by both the bytes left in the chunk and the size of b.
		cnt = (b.length < cnt) ? b.length : cnt;
		for (int i = 0; i < cnt; i++) {
			b[i] = charbuf[m_curpos];
			m_curpos++;
		}
		return cnt;
	}


	/** 
		Read the input stream up to x number of bytes and place into
		array b.
	 */
	public native int readNative (byte [] b, String url) throws IOException;	

	/** 
		Open the native stream for the given resource URL, associated
		with the given instance identity.
	 */ 
	private native void open (String resUrl, String cid) throws IOException;

	/** 
	 	Call the native close operation to actually release
	 	the native resources allocated for this binary.
	 */
	private native void nativeClose (String url) throws IOException;

	/** 
	 	Query the native resource URL to figure out whether
	 	it's contents are one-time. An example is isOneTimeRead("http://myserver/servlet.do?foo=bar") =>true
		and isOneTimeRead("http://myotherserver/myattachment.xml") => false
	 */
	private native boolean nativeIsOneTimeRead (String url) throws IOException;
	
	/** Native code to return an HTTP Error code upon
		initial input stream open.
	 */
	private native int nativeGetErrorCode (String url);

	
	/** Return TRUE if the native layer reported the contents
		of this InputStream as one-time.
	 */
	public boolean isOneTimeRead () {
		return isOneTimeRead;
	}

	/** Set this InputStream as closed and call native close operation
		to release native resources.
	 */
	public void close () throws IOException {
		// If nativeClose throws, isClosed stays false, so finalize will try the close again.
		nativeClose (this.toString());
		isClosed = true;
		return;
	}

	public int getErrorCode() {
		/** Query the native layer for the
			error code only while it is still unset.
		 */ 
		if (m_errorCode == -1) {
			// -1 means "not yet queried"; if native code itself returns -1, the next call asks
			// again.
			m_errorCode = nativeGetErrorCode (this.toString());
		}
		return m_errorCode;
	}


	/* Backup/failsafe close ! */
	public void finalize () throws IOException {
		if (isClosed == false) {
			nativeClose (this.toString());
		}
		return;
	}


	/** Return the URL this instance is associated with.
	 */
	public String getURL () {
		return getNativeURL (this.toString());
	}
	public native String getNativeURL (String url);		


	/* Test that a binary can be pulled from an external URL
	 */	   
	public static void main (String args[]) throws Exception {
		String testURL = "http://files.example/docs/test.xml";

		JNIStream jstr = new JNIStream (testURL);
		byte[] buf = new byte[128];
		int n;
		n = jstr.read (buf);
		// Math.max keeps a -1 end-of-stream result from becoming a negative length for new String.
		String str = new String (buf,0,Math.max (n, 0));
		System.out.println (str);
		return;
	}
	
	
	
}
