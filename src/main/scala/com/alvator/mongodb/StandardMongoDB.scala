/*
 * Builds the client from the connection settings, applying the URI first and then credentials and
 * timeouts over it. Settings given separately therefore override the same ones in the URI.
 */
package com.alvator.mongodb

import com.alvator.arch.SystemConfig
import com.mongodb.{ConnectionString, MongoClientSettings, MongoCredential}
import org.mongodb.scala.MongoClient

import java.util.concurrent.TimeUnit

/** The MongoDB whose client takes all the connection settings of `elixir.mongo` (credentials, timeouts). */
class StandardMongoDB(sysConfig: SystemConfig) extends MongoDB(sysConfig) {
  override protected def buildClient(): MongoClient = StandardMongoDB.buildMongoClient(connection)
}

object StandardMongoDB {
  def buildMongoClient(connection: MongoDBConnection): MongoClient = {
    val builder = MongoClientSettings.builder.applyConnectionString(new ConnectionString(connection.uri))
      .codecRegistry(MongoClient.DEFAULT_CODEC_REGISTRY)
    // Credentials are set only when both username and password are present; either one alone
    // leaves the URI's own credentials, if any.
    for {
      user     <- connection.username
      password <- connection.password
    } builder.credential(MongoCredential.createCredential(user, connection.authDatabase, password.toCharArray))
    // Timeouts are in milliseconds; a None leaves the URI's value or the driver's default.
    connection.connectTimeoutMs.foreach { ms =>
      builder.applyToSocketSettings(_.connectTimeout(ms, TimeUnit.MILLISECONDS))
    }
    connection.serverSelectionTimeoutMs.foreach { ms =>
      builder.applyToClusterSettings(_.serverSelectionTimeout(ms, TimeUnit.MILLISECONDS))
    }
    MongoClient(builder.build())
  }
}
