/*
 * IOException that can carry an integer code, which stays -1 unless the two-argument constructor
 * sets it; the field is package-private and has no getter.
 */
package oracle.xclient.connector;

import java.io.IOException;

 public class JNIIOException extends IOException 
	 {
		 int m_code = -1;
		 
		 public JNIIOException()
			 {
				 super();
			 }

		 public JNIIOException(String s)
			 {
				 super(s);
			 }

		 public JNIIOException(String s, int code)
			 {
				 super(s);
				 m_code = code;
			 }
	 }
