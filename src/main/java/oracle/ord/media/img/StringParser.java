package oracle.ord.media.img;

/**
  Many of the Img methods require parsing individual pieces from
  strings given as parameters.  This class makes it easy to parse
  those strings by providing routines that extract information
  and skip unimportant items (like spaces).

  <p>
  An <code>StringParser</code> object is consumable:
  once a token is extracted from the string,
  the current position moves past it.

  <p>
  The <code>StringParser</code> throws IMG exceptions, and so has direct
  access to IMG exception codes.  Thus, these exceptions are high level,
  and require no conversion.

  <p>
  Note that this class is NOT thread-safe.
*/
public class StringParser {

  private String data       = null;
  private int    currentPos = 0;

  public StringParser(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }
  public int getCurrentPos() {
    return currentPos;
  }

  /**
    Identifies the current character, or returns '\0' if at
    the end of the string.
   */
  public char currentChar() {
    if (currentPos >= data.length()) {
      return '\0';
    } else {
      return data.charAt(currentPos);
    }
  }

  /**
    Skips the current character.
  */
  public StringParser skipChar() {
    currentPos++;
    return this;
  }

  /**
    Returns <code>true</code> if the string contains more characters.
  */
  public boolean hasMoreTokens() {
    return currentPos < data.length();
  }

  /*************
     NEW API
   *************/

  /**
    Extracts the characters from the current position up to the next
    space or comma, advancing past the extracted token.
  */
  public String nextToken() throws ImgException {
    return nextToken(" ,");
  }

  public String nextToken(String delimiters) throws ImgException {
    int start = currentPos;
    skipTo(delimiters);
    if (start == currentPos) {
      throw new ImgException("Parse failure: no next token",
                             530);
    }
    int end = currentPos;

    return data.substring(start, end);
  }

  /**
    Returns the next integer from the string, read from the run of
    digits, '.', '-' and '+' at the current position.

    @see #nextToken
  */
  public int nextInteger() throws ImgException {
    return nextInteger(" ,");
  }

  public int nextInteger(String delimiters) throws ImgException {
    int start = currentPos;
    skip("1234567890.-+"); // this should be just "digits"
    if (currentPos == start) {
      throw new ImgException("Parse failure: no next integer",
                             530);
    }

    // a decimal point means the value is not an integer

    if (data.substring(start, currentPos)
          .indexOf('.') != -1) {
      throw new ImgException(522);
    }

    return Integer.parseInt(data.substring(start, currentPos));
  }

  /**
    Returns the next long integer from the string, read from the run of
    digits, '.', '-' and '+' at the current position.

    @see #nextToken
  */
  public long nextLong() throws ImgException {
    return nextLong(" ,");
  }

  public long nextLong(String delimiters) throws ImgException {
    int start = currentPos;
    skip("1234567890.-+"); // this should be just "digits"
    if (currentPos == start) {
      throw new ImgException("Parse failure: no next long integer",
                             530);
    }

    // a decimal point means the value is not an integer

    if (data.substring(start, currentPos)
            .indexOf('.') != -1) {
      throw new ImgException(522);
    }

    return Long.parseLong(data.substring(start, currentPos));
  }

  /**
    Returns the next float from the string, read from the run of
    digits, '.', '-' and '+' at the current position.

    @see #nextToken
  */
  public float nextFloat() throws ImgException {
    return nextFloat(" ,");
  }

  public float nextFloat(String delimiters) throws ImgException {
    int start = currentPos;
    skip("1234567890.-+");
    if (currentPos == start) {
      throw new ImgException("Parse failure: no next float",
                             530);
    }

    return Float.parseFloat(data.substring(start, currentPos));
  }

  /**
    Matches the first of the given strings (case-insensitively) at the
    current position, advancing past it.  An empty string always matches.
    Return the index of the matched string.
   */
  public int nextPattern(String[] strings) throws ImgException {
    for (int i = 0; i < strings.length; i++) {
      if (strings[i].length()==0) {
        return i;
      } else if ( (currentPos + strings[i].length() <= data.length()) &&
           data.substring(currentPos, currentPos + strings[i].length()).
           equalsIgnoreCase(strings[i])) {
        currentPos += strings[i].length();

        // return the index instead of the original pattern
        return i;
      }
    }

    throw new ImgException("Parse failure: no next pattern",
                           530);
  }

  /*************
     UPDATE API
   *************/

  /**
    Skips all space characters at the current position
    and returns <code>this</code>.
    @java
  */
  public StringParser skip() {
    return skip(" ");
  }

  /**
    Skips all characters from <code>chars</code> at the current
    position and returns <code>this</code>.

    @see #skip()
  */
  public StringParser skip(String chars) {
    while ((currentPos < data.length()) &&
           (chars.indexOf( data.charAt(currentPos)) >= 0)) {
      currentPos++;
    }

    return this;
  }

  /**
    Skips all characters from the current position
    until one of the characters in delims is encountered.
    This can result in no change to the position if the current
    character is one of the delim characters.
   */
  public StringParser skipTo(String delims) {
    while ((currentPos < data.length()) &&
           (delims.indexOf(data.charAt(currentPos)) < 0)) {
      currentPos++;
    }

    return this;
  }

}
