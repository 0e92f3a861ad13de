/*
 * Exposes a named dataset as a data source for the RML engine. The companion object checks that
 * the dataset exists, maps its schema fields to DataSchema columns and converts each BSON document
 * into a DataRecord, coercing each value to its column type. An instance caches its schema after
 * the first successful load. pushTo loads the schema, fetches all documents from the datasets API
 * into a list, and only then calls the listener's startData, processRecord for each record, and
 * endData. When isRepertoire holds, no dataset is consulted: load yields None, the schema is empty
 * and no records are produced.
 */
package ambience
package rmlengine

import api.Datasets
import module.{ModuleControl, UserDB}

import java.math.BigDecimal
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.TimeUnit

import concurrent.duration.{Duration, FiniteDuration}

import org.bson.*
import org.mongodb.scala.bson.collection.immutable.Document

import monix.eval.Task
import monix.reactive.Observable

import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.data2.{DataListener, DataRecord, DataSchema, DataType, IDataSource}
import com.alvator.data2.{Parameter, PushContext, SchemaItem}
import com.alvator.mongodb.BsonETL
import com.alvator.coredata.Data as dsData
import com.alvator.data.BsonUtils
import com.typesafe.config.Config

import scala.jdk.CollectionConverters.*

object AmbienceDataSource:

  /**
   * Only DATE columns use this pattern (four-digit year, month and day joined by hyphens); a
   * string in any other layout becomes null.
   */
  val DateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  val EmptySchema = new DataSchema()

  /**
   * Lazy, so the registry lookup runs on first access rather than when the object is initialised.
   */
  lazy val isRepertoire = Elixir.get[ModuleControl].isRepertoire()
  lazy val datasetsAPI = Elixir.get[Datasets]

  /**
   * The configured value is read in milliseconds. It bounds only getSchema's blocking wait, while
   * pushTo waits without limit.
   */
  lazy val LoadTimeout = new FiniteDuration(
    Elixir.get[Config].getDuration("ambience.ds-engine.load-timeout", TimeUnit.MILLISECONDS),
    TimeUnit.MILLISECONDS
  )

  /**
   * The name must appear among the user's datasets; an unknown name gives None rather than a
   * failure.
   */
  def load(user: UserDB.User, name: String): Task[Option[AmbienceDataSource]] =
    if isRepertoire then
      Task.now(None)
    else
      datasetsAPI.getDatasets(user).map { all =>
        if all.contains(Datasets.Name(name)) then Some(new AmbienceDataSource(user, name)) else None
      }
  end load

  def buildSchema(dsSchema: dsData.Schema): DataSchema =
    new DataSchema(true, dsSchema.fields.map(buildSchemaItem).toArray)
  end buildSchema

  /**
   * Both integer widths map to LONG. Document, array, binary, id and unknown fields map to
   * UNKNOWN, so their values fall through to the catch-all string conversion in bsonToObject.
   */
  def buildSchemaItem(field: dsData.Field): SchemaItem =
    val dataType = field.dataType match
      case dsData.StringType       => DataType.STRING
      case dsData.BooleanType      => DataType.BOOLEAN
      case dsData.Int32Type        => DataType.LONG
      case dsData.Int64Type        => DataType.LONG
      case dsData.DoubleType       => DataType.DOUBLE
      case dsData.DecimalType      => DataType.DECIMAL
      case dsData.IsoLocalDateType => DataType.DATE
      case dsData.IsoLocalTimeType => DataType.TIME
      case dsData.TimestampType    => DataType.TIMESTAMP
      case dsData.DocumentType     => DataType.UNKNOWN
      case dsData.ArrayType        => DataType.UNKNOWN
      case dsData.BinaryType       => DataType.UNKNOWN
      case dsData.IdType           => DataType.UNKNOWN
      case dsData.Unknown          => DataType.UNKNOWN

    SchemaItem(field.name, dataType)
  end buildSchemaItem

  /**
   * Slots follow the schema's column order and are filled by looking up each column's name, so a
   * field absent from the document leaves null in its slot.
   */
  def buildRecord(schema: DataSchema)(doc: Document): DataRecord =
    val len = schema.getColumnCount()
    val array = new Array[Object](len)
    var index = 0
    while (index < len)
      array(index) = buildValue(doc, schema.getColumn(index))
      index += 1
    DataRecord(schema, array)
  end buildRecord

  def buildValue(doc: Document, si: SchemaItem): Object =
    BsonETL.get(doc, safe(si.name)) match
      case Some(bv) => bsonToObject(bv, si.`type`)
      case None     => null
  end buildValue

  /**
   * Case order matters: BSON null or undefined gives null for any type; then type-matched pairs
   * apply; anything left becomes JSON text for STRING columns and a plain string otherwise. For
   * example, BsonInt32 42 on a LONG column gives Long 42, but BsonString "42" on a LONG column
   * reaches the last case and stays a string.
   */
  def bsonToObject(bv: BsonValue, dt: DataType): Object =
    import DataType.*

    (bv, dt) match
      case (_: BsonNull, _)           => null
      case (_: BsonUndefined, _)      => null

      case (bv: BsonString, STRING)   => bv.getValue
      case (bv: BsonObjectId, STRING) => bv.getValue.toHexString

      case (bv: BsonNumber, LONG)     => bv.longValue (): java.lang.Long
      case (bv: BsonNumber, DOUBLE)   => bv.doubleValue (): java.lang.Double

      // If decimal128Value throws, the value goes through a double instead, which may lose digits.
      case (bv: BsonNumber, DECIMAL)  =>
        scala.util.Try(bv.decimal128Value().bigDecimalValue()).
          toOption.getOrElse(forceDecimal(bv))

      case (bv: BsonBoolean, BOOLEAN) => bv.getValue: java.lang.Boolean

      case (bv: BsonString, DATE)     =>
        scala.util.Try {
          val localDate = java.time.LocalDate.parse(bv.getValue, DateFormat)
          // The date is fixed at midnight in the host's default zone, so the epoch millis depend
          // on where the code runs.
          Date(localDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant.toEpochMilli)
        }.getOrElse(null)

      case (bv: BsonString, TIME)     =>
        scala.util.Try {
          val localTime = LocalTime.parse(bv.getValue)
          // The time is stored as milliseconds since midnight with no zone applied; for example
          // "01:30" gives 5,400,000.
          Date(localTime.toNanoOfDay / 1000000)
        }.getOrElse(null)

      case (bv: BsonDateTime, TIMESTAMP) => Date(bv.getValue)
      case (bv: BsonBinary, BYTE_ARRAY)  => bv.getData

      case (bv, STRING)               => BsonUtils.asJson(bv)
      case (bv, _)                    => BsonUtils.asString(bv)
  end bsonToObject

  // `decimal128Value` fails in certain cases when `doubleValue` works
  def forceDecimal(n: BsonNumber): BigDecimal =
    val d = n.doubleValue()
    if d.isNaN || d.isInfinite then null else java.math.BigDecimal.valueOf(d)

  /**
   * Removes every U+FEFF character from a column name before lookup, so a name carrying one still
   * matches the field without it.
   */
  def safe(s: String): String = s.filter(ch => ch != '\ufeff')
end AmbienceDataSource

class AmbienceDataSource(user: UserDB.User, name: String) extends IDataSource, LoggingHelper2:

  import AmbienceDataSource.{*, given}

  /**
   * Set only by a successful non-repertoire loadSchema; in repertoire mode EmptySchema is returned
   * each time and never cached.
   */
  protected var optSchema: Option[DataSchema] = None

  def getName        = name
  def getDescription = ""
  def getType        = "Ambience"

  def getParameters: java.util.List[Parameter] = Nil.asJava

  def getSchema: DataSchema =
    import scala.concurrent.Await
    optSchema match
      case Some(schema) => schema

      case None =>
        // Blocks the calling thread; Await.result throws if loading fails or exceeds LoadTimeout.
        Await.result(loadSchema().runToFuture(RMLEngineModule.io), LoadTimeout)

  def loadSchema(): Task[DataSchema] = optSchema match
    case Some(schema) => Task.now(schema)

    case None =>
      if isRepertoire then Task.now(EmptySchema)
      else
        val dsName = Datasets.Name(name)

        datasetsAPI.getSchema(user, dsName).map { dsSchema =>
          val schema = buildSchema(dsSchema)
          optSchema = Some(schema)
          log.info(s"Loaded schema with ${schema.getColumnCount()} columns")
          schema
        }
  end loadSchema

  def pushTo(cxt: PushContext, dl: DataListener): Unit =
    import concurrent.Await

    val task = Observable.fromTask(loadSchema()).
      flatMap(schema => load(cxt, schema)).toListL;

    // All records are buffered in memory first. A load failure throws here, before the listener
    // sees startData.
    val records = Await.result(task.runToFuture(RMLEngineModule.io), Duration.Inf)

    log.info("startData")
    dl.startData(this)

    log.info(s"processing ${records.size} records")
    records.foreach { record => dl.processRecord(record) }

    log.info("endData")
    dl.endData(this)
  end pushTo

  def getAdapter[T](cls: Class[T]): T = null.asInstanceOf[T]

  protected def load(cxt: PushContext, schema: DataSchema): Observable[DataRecord] =
    if isRepertoire then
      Observable.empty
    else
      val dsName = Datasets.Name(name)
      val params = cxt.getParameters()
      // Each push-context parameter becomes a JSON string field; for example, region -> north
      // becomes {"region":"north"}.
      val paramsJson = _root_.io.circe.Json.fromFields(params.asScala.map { case (k, v) =>
        (k, _root_.io.circe.Json.fromString(v))
      })

      log.info(s"Calling DatasetsAPI buildRecords($dsName,${paramsJson.noSpaces})")

      datasetsAPI.buildRecords(user, dsName, Datasets.Parameters(paramsJson)).
        map(buildRecord(schema))
  end load
end AmbienceDataSource
