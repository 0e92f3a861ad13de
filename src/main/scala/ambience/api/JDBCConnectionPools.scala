package ambience.api

import java.sql.Connection

/** The named JDBC connection pools, for the data-source engine. */
trait JDBCConnectionPools {
  def list(): Set[String]

  /** A new connection from the pool, which the caller closes; None for an unknown pool. */
  def getConnection(pool: String): Option[Connection]

  /** The same, throwing SQLException for an unknown pool. */
  def getConnectionJ(pool: String): Connection
}
