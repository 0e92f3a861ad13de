/*
 * Groups the MongoDB step builders into one node category: it puts their step types in the
 * category definition, registers each builder with the shared step registry and reads a disk-use
 * flag from configuration.
 */
package ambience.etl.mongodb

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.Elixir
import com.typesafe.config.Config

object MongoDBCategory extends ETLNodeCategory:
  /**
   * This is read on first access only, and Typesafe Config throws if the key is missing or is not
   * a boolean.
   */
  lazy val AllowDiskUse: Boolean = Elixir.get[Config].getBoolean("ambience.etl.mongodb.allow-disk-use")

  lazy val all: List[Builder] =
    List(
      MongoDBAccumulator,
      MongoDBAggregationDefinition,
      MongoDBAggregationMatch,
      MongoDBAggregationSkipLimit,
      MongoDBAtomicInteger,
      MongoDBAtomicIntegerField,
      MongoDBDefinition,
      MongoDBCreateIndex,
      MongoDBCreateIndexField,
      MongoDBDecrypt,
      MongoDBDeepClone,
      MongoDBDeleteAll,
      MongoDBDeleteAllField,
      MongoDBDeleteWhere,
      MongoDBDeleteWhereField,
      MongoDBDropIndex,
      MongoDBDropUUIDCollection,
      MongoDBEncrypt,
      MongoDBFindOneAndUpdate,
      MongoDBIgnoreCase,
      MongoDBListCltns,
      MongoDBPush,
      MongoDBReader,
      MongoDBRenameCltn,
      MongoDBStats,
      MongoDBTeeWriter,
      MongoDBUnset,
      MongoDBUpdater,
      MongoDBUpdaterField,
      MongoDBWriter,
      MongoDBWriterField,
      VersionUpdater,
      VersionUpdaterField
    )

  /**
   * Step types keep the same order as the builders in all.
   */
  lazy val definition: ETLStepCategory = ETLStepCategory("Category.mongodb", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
end MongoDBCategory
