package com.alvator.mongodb

import com.alvator.arch.{LoggingHelper2, SystemConfig}
import com.typesafe.config.Config
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.{MongoClient, MongoDatabase}

import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

/**
 * The program's MongoDB: one client (`elixir.mongo.uri`) and its three databases, the main one
 * (`elixir.mongo.database`), the logs (`logs-database`, default "<database>-logs") and scratch space for ETL steps
 * (`temp-database`, default "<database>-temp"). `ambience.launcher.mongodb` names the class to build.
 */
class MongoDB(val sysConfig: SystemConfig) extends LoggingHelper2 {

  lazy val mongoConfig: Config = sysConfig.config.getConfig("elixir.mongo")

  lazy val connection: MongoDBConnection = MongoDBConnection(mongoConfig)

  protected def buildClient(): MongoClient = MongoClient(connection.uri)

  lazy val mongoClient: MongoClient = buildClient()

  lazy val databaseName: String = mongoConfig.getString("database")

  lazy val database: MongoDatabase = mongoClient.getDatabase(databaseName)

  lazy val logs: MongoDatabase = mongoClient.getDatabase(optString("logs-database").getOrElse(databaseName + "-logs"))

  lazy val temp: MongoDatabase = mongoClient.getDatabase(optString("temp-database").getOrElse(databaseName + "-temp"))

  /** The server answers a ping within 30 seconds. */
  def isValid: Boolean =
    Try(Observable.fromReactivePublisher(database.runCommand[Document](Document("ping" -> BsonInt32(1)))).firstL
      .runSyncUnsafe(30.seconds)(using Scheduler.global, implicitly)) match {
      case Success(_)  => true
      case Failure(ex) =>
        log.error(s"MongoDB ping to ${connection.uri} failed: $ex")
        false
    }

  def close(): Unit = mongoClient.close()

  private def optString(key: String): Option[String] =
    if (mongoConfig.hasPath(key)) Some(mongoConfig.getString(key)).filter(_.trim.nonEmpty) else None
}
