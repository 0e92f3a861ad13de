/*
 * Turns each incoming ETL record into the rows of one named store inside a composite datasource,
 * passing the record's fields in as string push parameters and emitting every resulting table row
 * as a BSON document. The panel methods read and write the step's JSON as an Info holding the
 * datasource and store names. build decodes that Info and hands it to run. run resolves the owner
 * user and loads the composite datasource once per stream, then builds the store's table for each
 * input record. Helpers at the end map column types to BSON values and BSON values back to
 * parameter strings.
 */
package ambience.dsengine.etl

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}
import java.util.{Date, Locale, UUID}

import ambience.api.Repository
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.module.UserDB
import ambience.rml.AuthWrapper
import ambience.rmlengine.AmbienceDSM
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.data2.datasource.composite.{CompositeDataSource, CompositeScope, DataStore}
import com.alvator.data2.{DataTable, DataType, DefaultPushContext, IDataSource, PushContext, SchemaItem}

import com.alvator.js.JavaScriptEngine
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt64, BsonNull, BsonString}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel
import ambience.module.UserDB.User

object InterceptDataStore extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("datasource.InterceptDataStore")

  /**
   * Both fields default to empty strings; explain and buildPanel fall back to this empty Info when
   * the step's JSON does not decode.
   */
  case class Info(
    datasource: String = "",
    datastore: String = "",
  )

  lazy val userDB: UserDB = Elixir.get[UserDB]
  lazy val dsm: AmbienceDSM = Elixir.get[com.alvator.data2.DataSourceManager].asInstanceOf[AmbienceDSM]

  override def explain(step: ETLStep): Task[Option[String]] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task.now(Some(
      s"Generate data from datasource <pre>${info.datasource}</pre> at store point <pre>${info.datastore}</pre>"
    ))
  }

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    // The datasource field offers as choices every repository entry with the "ds" extension the
    // user can see; the store name is free text.
    Elixir.get[Repository].getByExtensionO(cxt.user, "ds").toListL.map(result => {
      val choices = result.map(_.toString)

      val sourceField = PanelItem.text("datasource", "DataSource", info.datasource, choices)
      val storeField = PanelItem.text("datastore", "DataStore", info.datastore)

      Panel(List(sourceField, storeField))
    })
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // A decoding failure becomes the circe message on the Left; on success the step's JSON is
      // replaced by the re-encoded Info, which keeps only the two known fields.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    // A decoding failure becomes a BuildError through error(step, err) instead of a flow.
    step.json.as[Info].bimap(err => error(step, err), info => {
      (from: Observable[ETLRecord]) => run(cxt, info)(from)
    })
  }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    for {
      // An eight-character tag such as "[1a2b3c4d]" that prefixes every log line of one run so
      // they can be told apart.
      uuid <- Observable("[" + UUID.randomUUID().toString.take(8) + "]")
      _ <- Observable(log.info(s"$uuid Running"))
      optUser <- Observable.fromTask(UserDB.filterEnabled(userDB.getUserById(cxt.credentials.ownerId)))
      // If the owner is missing or filtered out, optUser is None and this emits nothing, so the
      // stream completes empty without ever reading from.
      user <- Observable.fromIterable(optUser)
      ds <- getCompositeDS(cxt, user, uuid, info.datasource)
      _ <- Observable(log.info(s"$uuid ds ready"))
      // Everything above runs once per subscription; from each input record on, records are
      // processed one at a time and their rows are concatenated in order.
      doc <- from
      records <- run(cxt, info, user, uuid, ds, doc)
    } yield records
  }

  def getCompositeDS(cxt: Builder.Context, user: User, uuid: String, dsName: String):
      Observable[CompositeDataSource] = {

    Observable.fromTask(getDS(user, uuid, dsName)).flatMap {
      case Some(ds: CompositeDataSource) =>
        Observable.now(ds)

      case Some(wrongTypeDS) =>
        val msg = s"Datasource $dsName has type: ${wrongTypeDS.getType}. A composite is expected."
        log.warn(s"$uuid $msg")
        // The error is written to the step's log, and ignoreElements turns the stream into an
        // empty one rather than a failed one, so the run yields no rows.
        Observable.fromTask(cxt.logT(LogMessage.Error(msg))).ignoreElements

      case None =>
        val msg = s"Datasource $dsName not found."
        log.warn(s"$uuid $msg")
        Observable.fromTask(cxt.logT(LogMessage.Error(msg))).ignoreElements
    }
  }

  def getDS(user: User, uuid: String, dsName: String): Task[Option[IDataSource]] = {
    log.infoElapsedTime(s"$uuid Loading $dsName") {
      dsm.getDataSourceT(user, dsm, dsName) map {
        case Some(ds) =>
          log.info(s"$uuid Loaded datasource $dsName")
          Some(ds)

        case None =>
          log.warn(s"$uuid Cannot load datasource $dsName")
          None
      }
    }
  }

  def run(cxt: Builder.Context, info: Info, user: User, uuid: String,
    ds: CompositeDataSource, params: ETLRecord): Observable[ETLRecord] = AuthWrapper.withUser(user) {

    val pushCxt = new DefaultPushContext
    // Every field of the input record becomes a string parameter via asString; for example a
    // BsonInt32 of 5 is set as "5".
    params foreach {
      case (key, value) => pushCxt.setParameter(key, asString(value))
    }

    val allStores = ds.getDataStores.asScala.toList

    // The store is matched by exact name; when none matches, the logged message lists every
    // available store name sorted alphabetically.
    allStores.find(_.getName == info.datastore) match {
      case Some(store) => runComposite(cxt, uuid, ds, pushCxt, store)

      case None =>
        val msg = s"Store not found: ${info.datastore} " +
          s"available: ${allStores.map(_.getName).sorted.mkString(", ")}"

        log.warn(s"$uuid $msg")
        Observable.fromTask(cxt.logT(LogMessage.Error(msg))).ignoreElements
    }
  }

  def runComposite(cxt: Builder.Context, uuid: String, ds: CompositeDataSource, pushCxt: PushContext,
      store: DataStore): Observable[ETLRecord] = {

    val engine = JavaScriptEngine.getInstance()
    // The scope is popped in the finally block. This is enough because the table is built eagerly
    // inside the try, and the returned Observable only walks records that have already been
    // loaded.
    engine.pushScope(new CompositeScope(ds))

    try {
      // The store's diagram is rebuilt and the init script run with the push parameters before the
      // table is built from the store's own datasource.
      ds.rebuildFromDiagram(ds.getDataStoreGo(store))
      ds.initScript(pushCxt)

      val table = DataTable.build(pushCxt, store.getDataSource)
      val cols = table.getSchema.getColumns.asScala.toVector
      val msg = s"Loaded ${table.getRecordCount} records"
      log.info(s"$uuid $msg")

      for {
        // The record-count message is sent to the step's log before any row is emitted.
        _ <- Observable.fromTask(cxt.logT(LogMessage.Error(msg)))
        ret <- Observable.fromIterable(table.getRecords)
          .map(toETLRecord(cols)(_))
      } yield ret

    } finally {
      engine.popScope()
    }
  }

  def toETLRecord(cols: Vector[SchemaItem])(rec: com.alvator.data2.DataRecord): ETLRecord = {
    val doc = new BsonDocument
    // Columns and record data are paired by position. A value whose conversion fails is left out
    // of the document rather than failing the whole record.
    cols.zipWithIndex.foreach {
      case (col, i)  =>
        toValue(col.`type`, rec.getData(i)).toOption map { value =>
          doc.append(col.name, value)
        }
    }

    Document(doc)
  }

  /**
   * All three formatters use the JVM's default zone and locale. ISO renders BsonDateTime
   * parameters, while ISODate and ISOTime render DATE and TIME columns.
   */
  lazy val ISO: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
        .withLocale(Locale.getDefault)
        .withZone(ZoneId.systemDefault)

  lazy val ISODate: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    .withLocale(Locale.getDefault)
    .withZone(ZoneId.systemDefault)

  lazy val ISOTime: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_TIME
    .withLocale(Locale.getDefault)
    .withZone(ZoneId.systemDefault)

  /**
   * A null becomes BsonNull whatever the type. TIMESTAMP stays a BSON date, while DATE and TIME
   * become strings. A failed cast or an unhandled type is logged with the first 20 characters of
   * the value and returned as a Failure.
   */
  def toValue(dt: DataType, obj: AnyRef): Try[BsonValue] = {
    Try {
      if (obj == null)
        BsonNull()
      else
        dt match {
          case DataType.BOOLEAN    => BsonBoolean(obj.asInstanceOf[java.lang.Boolean])
          case DataType.BYTE_ARRAY => BsonBinary(obj.asInstanceOf[Array[Byte]])
          case DataType.DATE       => BsonString(formatDate(obj.asInstanceOf[Date]))
          case DataType.DECIMAL    => BsonDecimal128(obj.asInstanceOf[java.math.BigDecimal])
          case DataType.DOUBLE     => BsonDouble(obj.asInstanceOf[java.lang.Double])
          case DataType.LONG       => BsonInt64(obj.asInstanceOf[java.lang.Long])
          case DataType.STRING     => BsonString(obj.asInstanceOf[String])
          case DataType.TIME       => BsonString(formatTime(obj.asInstanceOf[Date]))
          case DataType.TIMESTAMP  => BsonDateTime(obj.asInstanceOf[Date])
          case DataType.UNKNOWN    => BsonString(String.valueOf(obj))
          case _                   =>
            throw new MatchError(s"Can't convert ${String.valueOf(obj).take(20)} to $dt")
        }
    } recoverWith {
      case ex =>
        log.warn(s"Can't convert ${String.valueOf(obj).take(20)} to $dt")
        Failure(ex)
    }
  }

  def formatDate(d: Date): String = {
    // Epoch milliseconds are read as an Instant and printed as a local date in yyyy-MM-dd form in
    // the system zone.
    ISODate.format(Instant.ofEpochMilli(d.getTime))
  }

  def formatTime(d: Date): String = {
    ISOTime.format(Instant.ofEpochMilli(d.getTime))
  }

  def asString(value: BsonValue): String = {
    // The exact numeric types print their own values, so a BsonInt64 of 7 becomes "7"; other
    // BsonNumbers, such as decimals, go through doubleValue. Null becomes the literal string
    // "null", and any other type falls back to String.valueOf.
    value match {
      case b: BsonString   => b.getValue
      case n: BsonInt32    => java.lang.String.valueOf(n.getValue)
      case n: BsonInt64    => java.lang.String.valueOf(n.getValue)
      case n: BsonDouble   => java.lang.String.valueOf(n.getValue)
      case n: BsonBoolean  => java.lang.String.valueOf(n.getValue)
      case n: BsonNumber   => java.lang.String.valueOf(n.doubleValue)
      case d: BsonDateTime => ISO.format(Instant.ofEpochMilli(d.getValue))
      case nb: BsonNull    => "null"
      case _               => String.valueOf(value)
    }
  }
}
