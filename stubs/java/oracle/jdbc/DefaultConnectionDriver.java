/*
 * Stand-in for the database server's own JDBC connection,
 * "jdbc:default:connection" (with or without the trailing colon), which a
 * Java stored procedure gets inside the database (the server is a host: it
 * is not rebuilt). It answers only the calls that the image library sends:
 *  - DBMS_LOB.createTemporary, freeTemporary and isTemporary, on BLOBs held
 *    in memory (oracle.sql.BLOB);
 *  - SYS_CONTEXT('USERENV', 'LANGUAGE'), the session's NLS language and
 *    territory, from the system property nls.lang ("GERMAN_GERMANY", as in
 *    NLS_LANG), by default the JVM's locale in English;
 *  - the database's multimedia toolkit, ORDSYS.ORDImgExtCodec_Pkg.mmtk_*,
 *    is part of the server and is not rebuilt: those calls fail with an
 *    SQLException.
 * The driver registers itself with DriverManager when its class is loaded,
 * and only then: the program that plays the database loads it with
 * Class.forName("oracle.jdbc.DefaultConnectionDriver"). Nothing loads it
 * otherwise, so outside that program the default connection does not exist,
 * as outside a database.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import oracle.sql.BLOB;

public class DefaultConnectionDriver implements Driver
{
  private static final String URL = "jdbc:default:connection";

  /** The temporary BLOBs of the session. */
  private static final Set<BLOB> temporary =
    Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<BLOB, Boolean>()));

  static
  {
    try
    {
      DriverManager.registerDriver(new DefaultConnectionDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return URL.equals(url) || (URL + ":").equals(url);
  }

  public Connection connect(String url, Properties info)
  {
    if (!acceptsURL(url)) return null;
    return (Connection) proxy(Connection.class, (p, m, a) -> {
      if (m.getName().equals("prepareCall"))
        return proxy(OracleCallableStatement.class, new Call((String) a[0]));
      return ignore(m);
    });
  }

  /** The session's NLS language and territory, as SYS_CONTEXT gives them. */
  static String nlsLanguage()
  {
    String s = System.getProperty("nls.lang");
    if (s != null && s.length() > 0) return s.toUpperCase(Locale.US);
    Locale l = Locale.getDefault();
    return l.getDisplayLanguage(Locale.ENGLISH).toUpperCase(Locale.US) + "_"
      + l.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.US);
  }

  /** One CallableStatement: the parameters set, answered on execute(). */
  private static class Call implements InvocationHandler
  {
    private final String sql;
    private final Map<Integer, Object> values = new HashMap<>();

    Call(String sql)
    {
      this.sql = sql;
    }

    public Object invoke(Object p, Method m, Object[] a) throws Throwable
    {
      String n = m.getName();
      if (n.startsWith("set") && a != null && a.length == 2 && a[0] instanceof Integer)
        values.put((Integer) a[0], a[1]);
      else if (n.equals("execute"))
        return execute();
      else if (n.startsWith("get") && a != null && a.length == 1 && a[0] instanceof Integer)
      {
        Object v = values.get(a[0]);
        return n.equals("getInt") ? (v == null ? 0 : ((Number) v).intValue()) : v;
      }
      else if (!n.equals("registerOutParameter"))
        return ignore(m);
      return null;
    }

    private boolean execute() throws SQLException
    {
      String s = sql.toUpperCase(Locale.US).replace(" ", "");
      if (s.contains("ORDSYS.ORDIMGEXTCODEC_PKG.MMTK_"))
        throw new SQLException(sql + ": the database's multimedia toolkit"
                               + " (ORDSYS.ORDImgExtCodec_Pkg) is not part of this stand-in");
      if (s.contains("DBMS_LOB.CREATETEMPORARY("))
      {
        BLOB b = new BLOB();
        temporary.add(b);
        values.put(1, b);
      }
      else if (s.contains("DBMS_LOB.FREETEMPORARY("))
      {
        BLOB b = (BLOB) values.get(1);
        if (temporary.remove(b)) b.free();
      }
      else if (s.contains("DBMS_LOB.ISTEMPORARY("))
        values.put(1, temporary.contains(values.get(2)) ? 1 : 0);
      else if (s.contains("SYS_CONTEXT('USERENV','LANGUAGE')"))
        values.put(1, nlsLanguage());
      else
        throw new SQLException("Not answered by the database stand-in: " + sql);
      return false;
    }
  }

  /** close() and the like do nothing; anything else is not supported. */
  private static Object ignore(Method m) throws SQLException
  {
    switch (m.getName())
    {
      case "close": return null;
      case "isClosed": return false;
      case "hashCode": return 0;
      case "toString": return "database stand-in " + m.getDeclaringClass().getSimpleName();
      default: throw new SQLFeatureNotSupportedException(m.getName());
    }
  }

  private static Object proxy(Class<?> type, InvocationHandler h)
  {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
      (p, m, a) -> m.getName().equals("equals") ? p == a[0] : h.invoke(p, m, a));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
