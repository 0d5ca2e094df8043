/*
 * Checks how ImgException forms its message. The number is zero-padded to five digits after IMG-,
 * so 531 gives IMG-00531, and any text follows after a colon. A SQLException wrapped by
 * RuntimeImgException becomes a separate database message on a second line. A RuntimeImgException
 * built from text puts that text after the colon instead.
 */
package oracle.ord.media.img;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.Test;

public class ImgExceptionTest
{
  @Test
  public void errorTextCarriesTheImgNumberAndTheDatabaseMessage()
  {
    ImgException e = new ImgException(531);
    assertEquals(531, e.getErrorCode());
    assertEquals("IMG-00531", e.getMessage());
    assertFalse(e.hasDBErrorMessage());

    e = new ImgException("Parse failure", 523);
    assertEquals("IMG-00523: Parse failure", e.getMessage());

    e = new RuntimeImgException(714, new SQLException("ORA-29400: toolkit"))
        .getImgException();
    assertEquals(714, e.getErrorCode());
    assertTrue(e.hasDBErrorMessage());
    assertEquals("ORA-29400: toolkit", e.getDBErrorMessage());
    assertEquals("IMG-00714\nORA-29400: toolkit", e.getMessage());

    e = new RuntimeImgException("GIF Image has invalid dimensions", 705)
        .getImgException();
    assertEquals(705, e.getErrorCode());
    assertFalse(e.hasDBErrorMessage());
    assertEquals("IMG-00705: GIF Image has invalid dimensions", e.getMessage());
  }
}
