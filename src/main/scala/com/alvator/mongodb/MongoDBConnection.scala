package com.alvator.mongodb

import com.typesafe.config.Config

import java.util.concurrent.TimeUnit

/**
 * How to reach a MongoDB server, read from a config block: `uri` (a mongodb:// connection string), and optionally
 * `username`, `password` and `auth-database` (default "admin"), `connect-timeout`, `server-selection-timeout`, and
 * `builder` (an object that builds the client instead, used by ambience.framework.MongoDBConnectionPool).
 */
final case class MongoDBConnection(
  uri: String,
  builder: String = "",
  username: Option[String] = None,
  password: Option[String] = None,
  authDatabase: String = "admin",
  connectTimeoutMs: Option[Long] = None,
  serverSelectionTimeoutMs: Option[Long] = None
)

object MongoDBConnection {
  def apply(config: Config): MongoDBConnection = {
    def str(key: String): Option[String] =
      if (config.hasPath(key)) Some(config.getString(key)).filter(_.trim.nonEmpty) else None
    def ms(key: String): Option[Long] =
      if (config.hasPath(key)) Some(config.getDuration(key, TimeUnit.MILLISECONDS)) else None

    MongoDBConnection(
      uri = config.getString("uri"),
      builder = str("builder").getOrElse(""),
      username = str("username"),
      password = str("password"),
      authDatabase = str("auth-database").getOrElse("admin"),
      connectTimeoutMs = ms("connect-timeout"),
      serverSelectionTimeoutMs = ms("server-selection-timeout")
    )
  }
}
