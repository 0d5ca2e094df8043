/*
 * Checked exception that carries a message plus an optional numeric failure code and an optional
 * HTTP status. Both numbers start at -1 and are set only through the matching constructor. The
 * constants 107 to 114 are the codes callers can pass in and later compare with getExceptionCode.
 */
package oracle.xclient.connector;

 public class JNIException extends Exception
 {

	 public static final int XFORMS_LOAD_FAILED           = 107;
	 public static final int URL_REWRITING_FAILED         = 108;
	 public static final int XML_PARSE_ERROR              = 109;
	 public static final int MODEL_CONSTRUCT_INIT_FAILED  = 110;
	 public static final int XFORMS_EVENT_PROCESSING_ERROR= 111;
	 public static final int URL_REWRITING_SAVE_FAILED    = 112;
	 public static final int THROWABLE_UNKNOWN_ERROR      = 113;
	 public static final int COULDNT_LOAD_DLL             = 114;

	 /**
	  * Stays -1 when the one-argument or no-argument constructor is used, so -1 means no code was
	  * supplied.
	  */
	 private int exceptionCode = -1;
	 /**
	  * Set only by the three-argument constructor; otherwise it reads -1.
	  */
	 private int httpErrorCode = -1;
	
	 public JNIException(String s)
		 {
			 super(s);
		 }
	 public JNIException()
		 {}

	 public JNIException(String s, int eCode)
		 {
			 super(s);
			 exceptionCode = eCode;
		 }

	 public JNIException(String s, int eCode, int httpCode)
		 {
			 super(s);
			 exceptionCode = eCode;
			 httpErrorCode = httpCode;
		 }

	 public int getExceptionCode()
		 {
			 return exceptionCode;
		 }

	 public int getHttpErrorCode()
		 {
			 return httpErrorCode;
		 }
 }
