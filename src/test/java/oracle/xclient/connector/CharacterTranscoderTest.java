package oracle.xclient.connector;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterTranscoderTest
{
  @Test
  public void escapeValueKeepsOnlyUnreservedCharacters()
  {
    // the class loads the EncodingSets bundle when first used
    assertEquals("a-b_c.d!e~f*g'h(i)j09", CharacterTranscoder.escapeValue("a-b_c.d!e~f*g'h(i)j09"));
    // A space becomes '+'; reserved characters become '%' and two upper-case hex digits.
    assertEquals("x+y%26z%3D1%2F2%25", CharacterTranscoder.escapeValue("x y&z=1/2%"));
    // beyond ASCII the character code itself is written
    assertEquals("caf%E9", CharacterTranscoder.escapeValue("caf\u00e9"));
    // control characters take two digits, first escaped or after it
    assertEquals("a%09b%0A", CharacterTranscoder.escapeValue("a\tb\n"));
  }

  @Test
  public void encodingNamesMapThroughTheBundle()
  {
    assertEquals("SJIS", CharacterTranscoder.getJavaEncoding("shift_jis"));
    assertEquals("Cp1252", CharacterTranscoder.getJavaEncoding("WINDOWS-1252"));
    // A name the bundle does not know is returned unchanged.
    assertEquals("x-unknown", CharacterTranscoder.getJavaEncoding("x-unknown"));
    assertEquals("EUC-JP", CharacterTranscoder.getIANAEncoding("EUC_JP"));
    // encode returns one char per byte of the charset: e-acute in UTF-8 is C3 A9.
    assertEquals("caf\u00c3\u00a9", CharacterTranscoder.encode("caf\u00e9", "utf-8"));
  }
}
