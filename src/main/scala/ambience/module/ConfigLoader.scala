package ambience.module

import java.io.File
import java.util.concurrent.TimeUnit.SECONDS

import com.alvator.arch.LogMessage.ErrorEx
import com.alvator.arch.CustomSysConfig
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.typesafe.config.{Config, ConfigFactory, ConfigParseOptions}
import monix.execution.Scheduler.Implicits.global
import org.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import scala.concurrent.duration.FiniteDuration

/**
  * <p> This module resolves the configuration by combining a local override file, the latest enabled config
  * documents stored in MongoDB, and the baseline configuration from the deployment resources. </p>
  */
object ConfigLoader {

  /**
    * The default path to the local configuration file.
    */
  lazy val configFile: File = {
    val systemId = Option(System.getProperty("elx-product-line")).getOrElse("ambience5")
    val userDir = new File(System.getProperty("user.home"))

    Option(System.getProperty("elx-custom-config")) match {
      case Some(customConfig) =>
        // Only a leading "~/" is expanded; any other relative path resolves against the working
        // directory.
        if (customConfig.startsWith("~/"))
          new File(userDir, customConfig.stripPrefix("~/"))
        else
          new File(customConfig)
      case None =>
        val buildDir = new File(userDir, "build")
        // With no properties set, this is build/.ambience5.conf under the user's home.
        new File(buildDir, s".${systemId}.conf")
    }
  }

  /**
    * @return the baseline Config parsed from application.conf, application.json, and application.properties found in
    *         the deployment resources.
    */
  lazy val baselineConfig: Some[Config] = {
    Some(ConfigFactory.load())
  }

  /**
    * @return the local override Config or None if the configFile does not exist
    */
  lazy val localConfig: Option[Config] = {
    loadLocalConfig()
  }

  /**
    * @return the MongoDB override Config or None if MongoDB loading is disabled, unavailable or has no overrides
    */
  lazy val mongoDBConfig: Option[Config] = {
    // Connection settings come only from the local and baseline configs, so values stored in
    // MongoDB never affect how MongoDB itself is reached.
    loadFromMongoDB(buildConfig(List(localConfig, baselineConfig).flatten))
  }

  /**
    * @return List(localConfig, mongoDBConfig, baselineConfig).flatten combined with withFallback
    */
  lazy val baseConfig: Config = {
    // Precedence is local file over MongoDB over baseline.
    buildConfig(List(localConfig, mongoDBConfig, baselineConfig).flatten)
  }

  /**
    * @return the value pointed to by the "ambience.systemId" key found in baseConfig
    */
  lazy val systemId: String = {
    baseConfig.getString("ambience.systemId")
  }

  /**
    * @return if baseConfig.hasPath(systemId) then baseConfig.getConfig(systemId).withFallback(baseConfig) otherwise
    *         just baseConfig
    */
  lazy val config: Config = {
    if (baseConfig.hasPath(systemId))
      // Keys under the systemId section override the same keys at the root; for systemId "x", the
      // path x.a.b is read as a.b.
      baseConfig.getConfig(systemId).withFallback(baseConfig)
    else
      baseConfig
  }

  final case class ConfigInfo(name: String, content: String, version: Int)

  /**
    * @return the Config that results from combining the Configs in opts
    */
  def buildConfig(opts: List[Config]): Config = opts match {
    case Nil => ConfigFactory.empty()
    case head :: Nil => head
    // The head wins on conflicts: List(a, b, c) becomes a.withFallback(b.withFallback(c)), so a
    // key in a overrides the same key in b or c.
    case head :: tail => head.withFallback(buildConfig(tail))
  }

  /**
    * @return Some(config) if configFile exists with config being its contents or None if it does not exist
    */
  def loadLocalConfig(): Option[Config] = {
    if (!configFile.exists()) {
      None
    } else {
      println(s"Config using ${configFile.getAbsolutePath} override")
      Some(ConfigFactory.parseFile(configFile))
    }
  }

  /**
    * <p> Loads the latest versions of each enabled Config from MongoDB. </p>
    *
    * @param config to be used to load settings for the MongoDB connection
    * @return the MongoDB override Config, or None if MongoDB loading is disabled or no overrides were loaded
    */
  def loadFromMongoDB(config: Config): Option[Config] = {
    // The key must be present in the local or baseline config, or getBoolean throws.
    val enabled = config.getBoolean("ambience.config-loader.mongodb.enabled")
    if (enabled) doLoadFromMongoDB(config)
    else None
  }

  /**
    * <p> Loads overrides from MongoDB if possible. </p>
    *
    * @param config to be used to load settings for the MongoDB connection
    * @return the MongoDB override Config, or None if MongoDB cannot be accessed or holds no overrides
    */
  def doLoadFromMongoDB(config: Config): Option[Config] = {
    MongoDBManager.getMongoDB(new CustomSysConfig(config)) match {
      case Right(mdb) =>
        try doLoadFromMongoDB(config, mdb)
        finally mdb.close()
      // This case must stay before the general Left so the exception's stack trace is printed.
      case Left(msg: ErrorEx) =>
        println(s"Can't access MongoDB: $msg")
        msg.ex.printStackTrace()
        None
      case Left(message) =>
        println(s"Can't access MongoDB: $message")
        None
    }
  }

  /**
    * @return the Config parsed from the latest enabled documents of the "Config" collection, or None if there are none
    */
  def doLoadFromMongoDB(config: Config, mdb: MongoDB): Option[Config] = {
    val cltn = new RichMongoCollection(mdb.database.getCollection[Document]("Config"))

    val task = cltn.findO(Filters.eq("enabled", BsonBoolean(true))).toListL map {
      // Documents missing a field, or holding it with another BSON type (such as a 64-bit
      // version), are dropped without notice.
      docs => docs flatMap toConfigInfo
    }

    // Blocks for at most 30 seconds and throws if the query has not finished by then.
    val infoList = task.runSyncUnsafe(FiniteDuration(30, SECONDS))
    // Contents are joined in name order; under HOCON a later duplicate key overrides an earlier
    // one, so a config whose name sorts later wins.
    val combined = chooseLatest(infoList).map(_.content).mkString("\n").trim
    // Trimming makes whitespace-only contents count as no overrides.
    if (combined.nonEmpty) {
      println("Config using MongoDB overrides")
      Some(ConfigFactory.parseString(combined, ConfigParseOptions.defaults.setOriginDescription("MongoDB")))
    } else {
      println("Config using MongoDB found no overrides")
      None
    }
  }

  /**
    * @return the list of the latest versions of each config ordered by config name
    */
  def chooseLatest(infoList: List[ConfigInfo]): List[ConfigInfo] = {
    (infoList groupBy (_.name) flatMap {
      // Every group from groupBy is non-empty, so maxByOption always yields one element per name.
      case (_, choices) => choices maxByOption (_.version)
    }).toList sortBy (_.name)
  }

  /**
    * @return if the given doc has "name", "content", and "version" keys with String, String, and Int values
    *         respectively, Some(ConfigInfo(...)) with its fields set accordingly; otherwise, None
    */
  def toConfigInfo(doc: Document): Option[ConfigInfo] = {
    for {
      name <- doc.get[BsonString]("name").map(_.getValue)
      content <- doc.get[BsonString]("content").map(_.getValue)
      version <- doc.get[BsonInt32]("version").map(_.getValue)
    } yield ConfigInfo(name, content, version)
  }
}
