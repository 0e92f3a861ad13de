package ambience.dsengine

import java.sql.{Connection, SQLException}

import ambience.api.JDBCConnectionPools
import ambience.etl

/** Provides access to Ambience JDBC Connection Pool for use in DSEngine. */
object JDBCConnectionPoolsAPI extends JDBCConnectionPools {

  /** Gets available pool names.
    *
    * @return available pool names.
    */
  def list(): Set[String] =
    etl.jdbc.ConnectionPool.getPoolNames

  /** Gets a connection from the pool with given name.
    *
    * @param pool pool name.
    * @return connection from the pool with given name.
    */
  def getConnection(pool: String): Option[Connection] =
    // An unknown pool name gives None; otherwise each call opens a fresh connection from the
    // pool's data source, which the caller must close.
    etl.jdbc.ConnectionPool.getPool(pool).map(_.ds.getConnection)

  /**
   * For callers that cannot use Option: an unknown pool throws SQLException instead of returning
   * None.
   */
  def getConnectionJ(pool: String): Connection =
    getConnection(pool).getOrElse(throw new SQLException(s"Pool not available: $pool"))
}
