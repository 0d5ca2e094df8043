/*
 * Stand-in for Oracle's JDBC driver interface
 * oracle.jdbc.OracleCallableStatement (the driver is the maker's package and
 * is not used): a CallableStatement that can also bind a BFILE.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BFILE;

public interface OracleCallableStatement extends CallableStatement
{
  void setBfile(int parameterIndex, BFILE file) throws SQLException;
}
