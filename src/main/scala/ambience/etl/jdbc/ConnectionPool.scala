package ambience.etl.jdbc

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil
import com.typesafe.config.Config
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}

import scala.util.Try

/**
 * The JDBC connection pools of the config section `ambience.jdbc-pools`: one entry a pool, `<pool> { url, username,
 * password, driver, max-pool-size }` (all but url optional). A pool connects when it is first used.
 */
object ConnectionPool extends LoggingHelper2 {
  val ConfigPath = "ambience.jdbc-pools"

  final case class Pool(name: String, ds: HikariDataSource)

  private lazy val config: Map[String, Config] = ConfigUtil.getConfigMap(Elixir.get[Config], ConfigPath)

  private lazy val pools: Map[String, Pool] = config.flatMap { case (name, c) =>
    def opt(key: String) = if (c.hasPath(key)) Some(c.getString(key)) else None
    Try {
      val hc = new HikariConfig()
      hc.setPoolName(name)
      hc.setJdbcUrl(c.getString("url"))
      opt("username").foreach(hc.setUsername)
      opt("password").foreach(hc.setPassword)
      opt("driver").foreach(hc.setDriverClassName)
      opt("max-pool-size").foreach(s => hc.setMaximumPoolSize(s.toInt))
      // connect on first use, not here, so an unreachable database does not stop the others
      hc.setInitializationFailTimeout(-1)
      Pool(name, new HikariDataSource(hc))
    }.toEither match {
      case Right(pool) => Some(name -> pool)
      case Left(err)   => log.error(s"Can't read JDBC pool $name: $err"); None
    }
  }

  def getPoolNames: Set[String] = pools.keySet

  def getPool(name: String): Option[Pool] = pools.get(name)
}
