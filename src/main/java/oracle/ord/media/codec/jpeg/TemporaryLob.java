package oracle.ord.media.codec.jpeg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class TemporaryLob {

  /**
   * Create an in-server temporary BLOB.
   * @param conn - database connection, or null for the default connection.
   * @return a temporary BLOB.
   * @throws SQLException - on a database error.
   */
  public static BLOB getTemporaryLob(Connection conn) throws SQLException {

    // create the BLOB
    if (conn == null) {
      // With no connection given, use the server-side default connection of the session this code
      // runs in.
      conn = DriverManager.getConnection("jdbc:default:connection:");
    }
    
    // The BLOB is only an OUT parameter here. true asks the server to cache the LOB, and it lives
    // for the session by default.
    CallableStatement cs =
      conn.prepareCall("{call DBMS_LOB.createTemporary(?, true)}");
    try {
      cs.registerOutParameter(1, java.sql.Types.BLOB);
      cs.execute();
      return (BLOB) cs.getObject(1);
    } finally {
      // Closing the statement does not free the BLOB, which stays valid until freeTemporaryLob.
      cs.close();
    }
  }

  /**
   * Free an in-server temporary BLOB.
   * @param conn - database connection, or null for the default connection.
   * @param b    - BLOB.
   * @return BLOB
   * @throws SQLException - on a database error.
   */
  public static BLOB freeTemporaryLob(Connection conn,
                                      BLOB b) throws SQLException {

    // free the BLOB
    if (conn == null) {
      conn = DriverManager.getConnection("jdbc:default:connection:");
    }
    
    CallableStatement cs =
      conn.prepareCall("{call DBMS_LOB.freeTemporary(?)}");
    try {
      cs.setBlob(1, b);
      cs.execute();
    } finally {
      cs.close();
    }
    // Returns the same reference, which no longer points at a usable LOB.
    return b;
  }

  /**
   * Is the BLOB a temporary LOB.
   * @param conn - database connection, or null for the default connection.
   * @param b    - BLOB.
   * @return true, if the BLOB is temporary.
   * @throws SQLException - on a database error.
   */
  public static boolean isTemporary(Connection conn,
                                    BLOB b) throws SQLException {

    if (conn == null) {
      conn = DriverManager.getConnection("jdbc:default:connection:");
    }
    
    CallableStatement cs =
      conn.prepareCall("{?= call DBMS_LOB.isTemporary(?)}");
    try {
      cs.registerOutParameter(1, java.sql.Types.INTEGER);
      cs.setBlob(2, b);
      cs.execute();
      // DBMS_LOB.isTemporary returns 1 for temporary. Any other value counts as not temporary.
      return cs.getInt(1) == 1;
    } finally {
      cs.close();
    }
  }

}
