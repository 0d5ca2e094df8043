package oracle.xclient.connector;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Transcoding class provides methods for
 * character encoding conversion, IANA/Java encoding name mapping
 * and URL escaping and unescaping.
 */
public class CharacterTranscoder
{
  
  static String unreserved = new String("-_.!~*'()ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");

  /**
   * Adds & / : ; ? = to the set, so escapeURL keeps the structure of a whole URL while escapeValue
   * escapes them inside a single parameter value.
   */
  static String unreservedURL = new String("&/:;?=-_.!~*'()ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
  
  static boolean[] testUnreserved = new boolean [128];
  static boolean[] testUnreservedURL;
  
  static
  {
    int i;


    // Tables are indexed by char code, so only ASCII can be marked; escapeString escapes every
    // char at or above 128.
    for (i = 0; i < testUnreserved.length; i++)
    	testUnreserved[i] = false;
    for (i = 0; i < unreserved.length(); i++)
    	testUnreserved[(int)(unreserved.charAt(i))] = true;
  	
  	
    testUnreservedURL = new boolean [128];
    i = 0;
    while (i < testUnreservedURL.length)  
      testUnreservedURL[i++] = false;
    i = 0;
    while (i < unreservedURL.length())
      testUnreservedURL[(int) (unreservedURL.charAt(i++))] = true;
  }

  private static final String ISO8859_LATIN	= "ISO8859_1";
  private static final String UTF_8 = "UTF-8";

  private static final String ENCODINGSETS_PROPERTY = "oracle.panama.core.admin.EncodingSets";
  private static final String ENCODINGSETS_PROPERTY_2 = "oracle.panama.core.xform.EncodingSets";
  private static final String IANANAME = "iananame";
  private static final String JAVANAME = "javaname";


  private static String     defaultJavaEncoding   =   ISO8859_LATIN;
  private static HashMap    ianaToJava;
  private static HashMap    javaToIana;


  static {
    defaultJavaEncoding = null;
    defaultJavaEncoding = System.getProperty("file.encoding");
    if (defaultJavaEncoding == null)
    defaultJavaEncoding = ISO8859_LATIN;

    // A missing EncodingSets bundle makes this throw, so class initialisation fails and no method
    // of the class can be used.
    initCharSetsTable();
  }

  /**
   * Use this is you need to decode the bytes received from the back-end
   * @param source the string to decode
   * @param encode the encoding to use when decoding
   */
  public static String decodeUsedByRuntimeOnly(String source, String encode)
    {
        String result;
        // Each char is taken as one byte through ISO8859_1 and those bytes are read in the given
        // charset; any failure, including an unknown charset, returns the input unchanged.
        try
        {
            if (encode == ISO8859_LATIN)
                result = source;
            else
                result = new String(source.getBytes(ISO8859_LATIN), encode);
        }
        catch (Exception ex)
        {
            result = source;
        }
        return result;
    }

    /**
     * allows translating back from localized form to ISO 8859-1
     * @param source the string to encode
     * @param encode the encoding to use when encoding
     */
    public static String encodeUsedByRuntimeOnly(String source, String encode)
    {
        String result;
        try
        {
            if (encode == ISO8859_LATIN)
                result = source;
            else
                result = new String(source.getBytes(encode), ISO8859_LATIN);
        }
        catch (Exception ex)
        {
            result = source;
        }

        return result;
    }

  /**
   * Use this is you need to decode the bytes received from the back-end
   * @param source the string to decode
   * @param encode the encoding to use when decoding
   */
  public static String decode(String source, String encode)
  {
	  if (encode == null || encode.length() == 0)
		return(source);

	  String result;
	  // The IANA name is mapped to its Java name first. Example: chars 0xC3 0xA9 read as UTF-8
	  // give "é"; an unsupported charset leaves the source unchanged.
	  encode = getJavaEncoding(encode);
	  try
	  {
		  if (!encode.equals(ISO8859_LATIN))
			result = new String(source.getBytes(ISO8859_LATIN), encode);
		  else
			result = source;
	  }
	  catch (Exception ex)
	  {
		result = source;
	  }
	  return result;
  }
  
  public static String encodeNEscapeURL(String source, String encode)
  {
	if(source == null || source.length() == 0)
	  return(source);
	return(escapeURL(encode(source, encode)));
  }
  
  public static String encodeNEscapeValue(String source, String encode)
  {
	if(source == null || source.length() == 0)
	  return(source);
	// Encoding first turns each byte into one char, so "é" with UTF-8 escapes to "%C3%A9".
	return(escapeValue(encode(source, encode)));
  }
  
  /**
   * allows translating back from localized form to ISO 8859-1
   * @param source the string to encode
   * @param encode the encoding to use when encoding
   */
  public static String encode(String source, String encode)
  {
	  if (encode == null || encode.length() == 0)
		return(source);

	  String result;
	  // Inverse of decode: "é" under UTF-8 becomes the two chars 0xC3 0xA9, each standing for one
	  // byte.
	  encode = getJavaEncoding(encode);
	  try
	  {
		  if (!encode.equals(ISO8859_LATIN))
			result = new String(source.getBytes(encode), ISO8859_LATIN);
		  else
			result = source;
	  }
	  catch (Exception ex)
	  {
		result = source;
	  }
  
  	  return result;
  }
  
  private static String escapeStringSecondPhase(String source, int startIndex, StringBuffer sb, boolean[] thisSetOfEscapedChars)
  {
    for (int i = startIndex; i < source.length(); i++)
    {
      int ch = source.charAt(i);
      boolean shouldEscape = false;
      try
      {
        shouldEscape = ((ch < 128) ?  !thisSetOfEscapedChars[ch] : true);
      }
      catch (IndexOutOfBoundsException ex)
      {
        shouldEscape = true;
      }
      catch (Exception ex)
      {
        shouldEscape = true;
      }

      if ( shouldEscape )
      {
        if (ch == ' ')
        sb.append('+');
        else
        {
          sb.append(ch < 16 ? "%0" : "%");
          sb.append(Integer.toHexString(ch).toUpperCase());
        }
      }
      else
		sb.append((char)ch);
    }
    return sb.toString();
  }
  
  /**
   * escapes the input string
   * leaves intact characters marked in the given set
   * @param source the string to be escaped
   * @param thisSetOfEscapedChars the set of non-escaped characters
   * @return escaped string
   */
  private static String escapeString(String source, boolean[] thisSetOfEscapedChars)
  {
    // Scans without allocating; the input instance itself is returned when no char needs escaping,
    // and a buffer is built only from the first escaped char on.
    for (int i = 0; i < source.length(); i++)
    {
      int ch = source.charAt(i);
      boolean shouldEscape;
      try
      {
        shouldEscape = ((ch < 128) ? !thisSetOfEscapedChars[ch] : true);
      }
      catch (IndexOutOfBoundsException ex)
      {
        shouldEscape = true;
      }
      catch (Exception ex)
      {
        shouldEscape = true;
      }

      if ( shouldEscape )
      {
        StringBuffer sb = new StringBuffer(source.length()*2);
        sb.append(source.substring(0, i));
        // Space becomes '+', not "%20"; chars below 16 are padded to two hex digits, e.g. tab
        // gives "%09". A char above 0xFF gives more digits, e.g. 0x20AC gives "%20AC".
        if (ch == ' ')
        sb.append('+');
        else
        {
          sb.append(ch < 16 ? "%0" : "%");
          sb.append(Integer.toHexString(ch).toUpperCase());
        }
        
        // Continues after the char just written, using the same rules.
        return escapeStringSecondPhase(source, i+1, sb, thisSetOfEscapedChars);
      }
    }
    return source;
  }
  /**
   * escapes the input string
   * leaves intact the characters unreserved in URLs
   * @param source the string to be escaped
   * @return escaped string
   */
  public static String escapeURL(String source)
  {
  	return escapeString(source, testUnreservedURL);
  }
  
  /**
   * escapes the input string
   * leaves intact the characters unreserved in values
   * @param source the string to be escaped
   * @return escaped string
   */
  public static String escapeValue(String source)
  {
  	return escapeString(source, testUnreserved);
  }


  private static String unescapeURLSecondPhase(String source, int startPos, StringBuffer sb)
  {
    for (int i = startPos; i < source.length(); i++)
    {
      char ch = source.charAt(i);
      switch (ch)
      {
        // implement the literal decode for percent character
        case '%':
          try 
          {
            sb.append((char)Integer.parseInt(
              source.substring(i + 1, i + 3), 16));
          }
          catch (NumberFormatException | StringIndexOutOfBoundsException ex)
          {
            throw new IllegalArgumentException();
          }
          i += 2;
        break;
          
        // implement the '+' to space decoding
        case '+':
          sb.append(' ');
        break;
      default:
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  public static String unescapeURL(String source)
  {
    // Returns the input instance when it holds neither '%' nor '+'. Each "%XX" becomes the single
    // char with that byte value, so multi-byte text still needs decode afterwards.
    for (int i = 0; i < source.length(); i++)
      switch (source.charAt(i))
      {
        // implement the literal decode for percent character
        case '%':
          try
          {
            // A '%' not followed by two hex digits, such as a trailing "%" or "%G1", throws
            // IllegalArgumentException.
            StringBuffer sb = new StringBuffer(source.length());
            sb.append(source.substring(0, i));
            sb.append((char)Integer.parseInt(
              source.substring(i + 1, i + 3), 16));
            // Skips the two hex digits, so the second phase starts right after them.
            i += 2;
            return unescapeURLSecondPhase(source, i + 1, sb);
          }
          catch (NumberFormatException | StringIndexOutOfBoundsException ex)
          {
            throw new IllegalArgumentException();
          }
          // no break since never reached

        // implement the '+' to space decoding
        case '+':
          StringBuffer sb = new StringBuffer(source.length());
          sb.append(source.substring(0, i));
          sb.append(' ');
          return unescapeURLSecondPhase(source, i + 1, sb);
      }
    return source;
  }


  public static String getDefaultJavaEncoding()
  {
    return defaultJavaEncoding;
  }
  
  public static String getJavaEncoding (String codeValue)
  {
    String javaName;

    // Null maps to ISO8859_1, not to the file.encoding default.
    if (codeValue == null)
    return ISO8859_LATIN; // Return default name
    else if (UTF_8.equals(codeValue))
      return UTF_8;
    else
    {
      // Looked up by upper-cased IANA name; unknown names pass through unchanged, so a Java name
      // given here is used as is.
      javaName = (String)ianaToJava.get(codeValue.toUpperCase());
      if (javaName == null)
        javaName = codeValue;
    }
    return javaName;
  }

  public static String getIANAEncoding (String codeValue)
  {
    String ianaName;

    if (codeValue == null)
      return "ISO-8859-1"; // Return default name
    else if ("UTF8".equals(codeValue))
      return UTF_8;
    else
    {
      // Looked up by Java name, case-sensitively; "UTF8" is handled before the lookup.
      ianaName = (String)javaToIana.get(codeValue);
      if (ianaName == null)
        ianaName = codeValue;
    }
    return ianaName;
  }

  private static synchronized void initCharSetsTable()
  {
    ianaToJava = new HashMap();
    javaToIana = new HashMap();

    // Read the resource file that contains all the java - iana equivalents
    ResourceBundle prop = null;
    try
    {
      prop = ResourceBundle.getBundle(ENCODINGSETS_PROPERTY);
    }
    catch(Exception exce)
    { 
    	System.err.println("The properties file oracle.panama.core.admin.EncodingSets not found");
    	System.err.println("If the file oracle.panama.core.xform.EncodingSets is present, please move and rename it to oracle.panama.core.admin.EncodingSets");
    	throw new MissingResourceException(exce.toString(),ENCODINGSETS_PROPERTY,"domain");
    }
    // Only "<name>.iananame" keys add entries, and each needs a matching "<name>.javaname".
    // Example: latin1.iananame=ISO-8859-1 with latin1.javaname=ISO8859_1 maps "ISO-8859-1" to
    // "ISO8859_1" and back.
    for (Enumeration e = prop.getKeys(); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      if (key == null) continue;
      key = key.trim();
      if (key.length() == 0) continue;
      // Check if the entry key is valid, i.e. contains a '.'
      // and there is something before the '.'
      int pos = key.indexOf('.');
      // A key with no '.' or starting with '.' is reported and skipped.
      if (pos < 1)
      {
        System.err.println("Invalid entry key = " + key +
                           " in " + ENCODINGSETS_PROPERTY + ".properties file.");
        continue;
      }
      String encodeName = key.substring(0,pos);
      String s = prop.getString(key);
      if (key.substring(pos+1).equals(IANANAME))
      {
        // Look for the corresponding java-name
        String s1 = prop.containsKey(encodeName + "." + JAVANAME) ?
          prop.getString(encodeName + "." + JAVANAME) : null;
        if (s1 == null)
        {
          System.err.println("Cannot find " +encodeName + "." + JAVANAME + " key in " 
                  + ENCODINGSETS_PROPERTY);
          continue;
        }
        
        String javaName = s1;
        // Swaps an equal name for the class constant, so the stored value is the same instance
        // that decodeUsedByRuntimeOnly compares by identity.
        if (ISO8859_LATIN.equals(javaName))
          javaName = ISO8859_LATIN;
        else if (UTF_8.equals(javaName))
          javaName = UTF_8;
        
        // Keep a map of all the uppercase iana names
        // converted to the java equivalent
        ianaToJava.put(s.toUpperCase(), javaName);
        
        // Also keep track of the java equivalent, 
        // used for the conversion these equivalents into iana names
        javaToIana.put(javaName, s);
      }
    }
  }

  public static String unescapeValue(String s)
  {
	// Only reinterprets chars through decode; no '%' or '+' handling happens here.
	String aalEncoding = System.getProperty("file.encoding", "8859_1");
	return decode(s, aalEncoding);
  }

  // Unescape a URL string that contains encoded characters
  public static String unescapeValue(String s, String charSet)
  {
    // Escaped bytes collect in buffer and are decoded together on flush, so "%C3%A9" with charSet
    // UTF-8 gives "é" rather than two chars.
    StringBuffer string = new StringBuffer();
    StringBuffer buffer = new StringBuffer();
    boolean decodeUnicode = false;
    String contextCharSet = charSet;
    
    for (int i = 0; i < s.length(); i++)
    {
        char b = s.charAt(i);
        switch (b)
        {
            // implement the literal decode for percent character
            case '%':
                // "%uXXXX" stores its four hex digits as two byte-chars decoded as UnicodeBig;
                // "%u00E9" gives bytes 0x00 0xE9, that is "é".
                if (i + 1 < s.length() && s.charAt(i + 1) == 'u')
                {
                    // Start of unicode escape sequence
                    if (!decodeUnicode) 
                    {
                      // Flush out characters that cannot be interpreted
                      flush(buffer,string,contextCharSet);
                      buffer = new StringBuffer();
                    }
                    // Stays set across consecutive "%u" sequences, so their bytes share one buffer
                    // and a surrogate pair is decoded together; switching modes flushes first so
                    // each run uses its own charset.
                    decodeUnicode = true;
                    try
                    {
                        buffer.append((char)Integer.parseInt(s.substring(i+2, i+4),16));
                        buffer.append((char)Integer.parseInt(s.substring(i+4, i+6),16));
                        // Skips the 'u' and the four hex digits.
                        i += 5; 
                        contextCharSet = "UnicodeBig";
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new IllegalArgumentException();
                    }    
                }
                else // ISO-8859-1 sequence
                {
                    if (decodeUnicode)
                    {
                      // Flush out characters that cannot be interpreted
                      flush(buffer,string,contextCharSet);
                      buffer = new StringBuffer();
                    } 
                    decodeUnicode = false;
                    contextCharSet = charSet;
                    try
                    {
                        buffer.append((char)Integer.parseInt(s.substring(i+1, i+3),16));
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new IllegalArgumentException();
                    }
                    catch (StringIndexOutOfBoundsException ex)
                    {
                        // incomplete escape sequence at the end:
                        // append as it is
                        String sub = s.substring(i);
                        buffer.append(sub);
                        if (sub.length() == 2)
                        {
                          i++;
                        }
                    }
                    i += 2;
                }
                break;
              
            case '+':
                if (decodeUnicode) 
                {   
                    // Flush out characters that cannot be interpreted
                    flush(buffer,string,contextCharSet);
                    buffer = new StringBuffer();
                    decodeUnicode = false;
                }
                contextCharSet = charSet;
                buffer.append(' ');
                break;
    
            default :
                if (decodeUnicode)
                { 
                    // Flush out characters that cannot be interpreted
                    flush(buffer,string,contextCharSet);
                    buffer = new StringBuffer();
                    decodeUnicode = false;
                }
                // Literal chars join the buffer and are decoded in charSet together with escaped
                // bytes.
                contextCharSet = charSet;
                buffer.append(b);
                break;
        }
     }
     // Emits the last run; an empty buffer adds nothing.
     flush(buffer,string,contextCharSet); // flush out the rest of the buffer
     return string.toString();
    }
    
  private static void flush(StringBuffer s, StringBuffer dest, String aCharSet)
  {
    String Data = s.toString();
    byte [] temp;
    
    // Get the bytes that correspond to the escape sequence
    // Convert the escaped sequence to 8 bit bytes
    try
    {
        // Each char becomes its low byte; chars above 0xFF become '?', so only Latin-1 literals
        // survive.
        temp = Data.getBytes("8859_1");
    }
    catch (UnsupportedEncodingException ex)
    {
        temp = Data.getBytes();
    }
    
    // Now convert the escape sequence to the required character set
    // Use native platform default if the required
    // charset is not found
          
    try
    {
        // An unsupported charset falls back to the platform default.
        dest.append (new String(temp,aCharSet));
    }
    catch (UnsupportedEncodingException ex)
    {
        dest.append(new String(temp));
    }
  }
}
