package oracle.ord.media.img;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

/**
  The ImgDBUtils class asks the database, through its default connection,
  for what the image library needs to know of the session.
*/
public class ImgDBUtils
{
  /**
    Returns the Java locale of the session's NLS language and territory
    (SYS_CONTEXT('USERENV', 'LANGUAGE'), as in "GERMAN_GERMANY.AL32UTF8").
    The Oracle names are the languages' and countries' English names, with
    AMERICAN and AMERICA for English and the United States; a name that no
    Java locale has leaves that part of the locale empty.
    @return the session's locale
    @throws SQLException if the database cannot be asked
  */
  public static Locale GetLocaleFromNLS() throws SQLException
  {
    Connection conn = DriverManager.getConnection("jdbc:default:connection:");
    CallableStatement cs =
      conn.prepareCall("{? = call SYS_CONTEXT('USERENV', 'LANGUAGE')}");
    cs.registerOutParameter(1, Types.VARCHAR);
    cs.execute();
    String nls = cs.getString(1);
    cs.close();

    // LANGUAGE_TERRITORY.CHARSET; the territory itself may hold a '_'
    int dot = nls.indexOf('.');
    if (dot >= 0) nls = nls.substring(0, dot);
    int sep = nls.indexOf('_');
    String lang = (sep < 0) ? nls : nls.substring(0, sep);
    String terr = (sep < 0) ? "" : nls.substring(sep + 1);
    if (lang.equalsIgnoreCase("AMERICAN")) lang = "ENGLISH";
    if (terr.equalsIgnoreCase("AMERICA")) terr = "UNITED STATES";

    String language = "", country = "";
    for (Locale l : Locale.getAvailableLocales())
    {
      // "BRAZILIAN PORTUGUESE", "SIMPLIFIED CHINESE": the last word names
      // the language
      String name = l.getDisplayLanguage(Locale.ENGLISH);
      if (name.length() > 0 && (lang.equalsIgnoreCase(name) ||
          lang.toUpperCase(Locale.US).endsWith(" " + name.toUpperCase(Locale.US))))
        language = l.getLanguage();
      if (terr.equalsIgnoreCase(l.getDisplayCountry(Locale.ENGLISH)))
        country = l.getCountry();
    }
    return new Locale(language, country);
  }
}
