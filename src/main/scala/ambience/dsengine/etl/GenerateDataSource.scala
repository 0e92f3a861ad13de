/*
 * An ETL step that, for each incoming record, runs a chosen data source with that record's fields
 * as string parameters and emits the resulting rows as BSON documents. The panel methods offer the
 * user's repository entries with extension "ds" as choices and store the pick as Info JSON, which
 * build decodes into a flow backed by run. run resolves the step owner's enabled account and the
 * data source once, then builds a DataTable per incoming record under that user and converts each
 * row column by column through toValue.
 */
package ambience
package dsengine.etl

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}
import ambience.api.Repository
import ambience.etl.{BsonFlow, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.rml.AuthWrapper
import ambience.rmlengine.AmbienceDSM
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.data2._
import com.alvator.data2.DataType._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval._
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.Document

object GenerateDataSource extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("datasource.Generate")

  lazy val userDB = Elixir.get[UserDB]
  lazy val dsm    = Elixir.get[DataSourceManager]

  /**
   * Used only by asString, so BsonDateTime parameters reach the data source as local date-time
   * text in the JVM's default zone.
   */
  lazy val ISO = {
    import java.time.ZoneId
    import java.time.format.DateTimeFormatter

    DateTimeFormatter.ISO_LOCAL_DATE_TIME
      .withLocale(java.util.Locale.getDefault)
      .withZone(ZoneId.systemDefault)
  }

  /**
   * ISODate and ISOTime back formatDate and formatTime, so DATE and TIME columns are stored as
   * zone-local strings rather than BSON dates.
   */
  lazy val ISODate = {
    import java.time.ZoneId
    import java.time.format.DateTimeFormatter

    DateTimeFormatter.ISO_LOCAL_DATE
      .withLocale(java.util.Locale.getDefault)
      .withZone(ZoneId.systemDefault)
  }

  lazy val ISOTime = {
    import java.time.ZoneId
    import java.time.format.DateTimeFormatter

    DateTimeFormatter.ISO_LOCAL_TIME
      .withLocale(java.util.Locale.getDefault)
      .withZone(ZoneId.systemDefault)
  }

  case class Info(
      datasource: String = ""
  )

  override def explain(step: ETLStep): Task[Option[String]] = {
    // Undecodable JSON falls back to an empty datasource name, so explain always yields a
    // description.
    val Info(ds) = step.json.as[Info].toOption getOrElse Info()
    Task.now(Some(s"Generate data from datasource <pre>$ds</pre>"))
  }

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val info       = step.json.as[Info].toOption getOrElse Info()
    val repository = Elixir.get[Repository]

    // The stored value is passed as the field's current value even when it is not among the listed
    // choices.
    repository.getByExtensionO(cxt.user, "ds").toListL map { result =>
      val choices = result map (_.toString)
      val dsField = PanelItem.text("datasource", "DataSource", info.datasource, choices)
      Panel(List(dsField))
    }
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure returns circe's message as Left; on success the step JSON is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(
      cxt: Builder.Context,
      step: ETLStep,
  ): Either[etl.BuildError, BsonFlow] =
    // The decode error becomes a BuildError through error; otherwise the flow is a function that
    // defers all work to run.
    step.json
      .as[Info]
      .bimap(
        error(step, _),
        info => (from: Observable[ETLRecord]) => run(cxt, info)(from),
      )

  def run(
      cxt: Builder.Context,
      info: Info,
  )(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The user lookup and getDS run before from is consumed; a missing or disabled owner gives an
    // empty optUser, so no input is read and nothing is emitted.
    for {
      optUser <- Observable fromTask UserDB.filterEnabled(userDB getUserById cxt.credentials.ownerId)
      user    <- Observable fromIterable optUser
      ds      <- getDS(user, info.datasource)
      doc     <- from
      records <- run(cxt, user, ds, doc)
    } yield records

  def getDS(user: User, dsName: String): Observable[IDataSource] =
    dsm match {
      case adsm: AmbienceDSM =>
        // This path fails the stream when the name is not found, while the other path below just
        // yields an empty stream.
        Observable.fromTask(adsm.getDataSourceT(user, adsm, dsName)) flatMap {
          case Some(r) => Observable.now(r)
          case None    => Observable.raiseError(new RuntimeException(s"user ${user.name} datasource $dsName not found"))
        }

      case odsm =>
        Observable fromIterable AuthWrapper.withUser(user)(Option(odsm.getDataSource(odsm, dsName)))
    }

  def run(
      cxt: Builder.Context,
      user: User,
      ds: IDataSource,
      params: etl.ETLRecord,
  ): Observable[etl.ETLRecord] =
    AuthWrapper.withUser(user) {
      val pushCxt = new DefaultPushContext
      // Every input field becomes a parameter through asString, e.g. a BsonInt32 year of 2020
      // becomes the parameter year = "2020".
      params foreach { pair =>
        pushCxt.setParameter(pair._1, asString(pair._2))
      }
      // The table is built inside the withUser block when run is called for each record, before
      // any output is requested.
      val table = DataTable.build(pushCxt, ds)
      val cols  = table.getSchema.getColumns.asScala.toVector
      for {
        _   <- Observable fromTask cxt.logT(LogMessage.Info(s"Loaded ${table.getRecordCount} records"))
        rec <- Observable fromIterable table.getRecords
      } yield toETLRecord(cols)(rec)
    }

  def toETLRecord(cols: Vector[SchemaItem])(rec: DataRecord): etl.ETLRecord = {
    val doc = new BsonDocument
    // Position i in the schema matches the column index in the record; a column whose value fails
    // to convert is left out of the document, while a null value becomes BsonNull.
    cols.zipWithIndex foreach {
      case (col, i) =>
        toValue(col.`type`, rec getData i).toOption map { value =>
          doc.append(col.name, value)
        }
    }
    Document(doc)
  }
  /**
   * A value whose runtime class does not fit the column type throws inside Try and becomes a
   * Failure, logged with at most its first 20 characters.
   */
  def toValue(dt: DataType, obj: AnyRef): Try[BsonValue] =
    Try {
      if (Option(obj).isEmpty) org.mongodb.scala.bson.BsonNull()
      else
        dt match {
          case BOOLEAN    => org.mongodb.scala.bson.BsonBoolean(obj.asInstanceOf[java.lang.Boolean])
          case BYTE_ARRAY => org.mongodb.scala.bson.BsonBinary(obj.asInstanceOf[Array[Byte]])
          case DATE       => org.mongodb.scala.bson.BsonString(formatDate(obj.asInstanceOf[java.util.Date]))
          case DECIMAL    => org.mongodb.scala.bson.BsonDecimal128(BigDecimal(obj.asInstanceOf[java.math.BigDecimal]))
          case DOUBLE     => org.mongodb.scala.bson.BsonDouble(obj.asInstanceOf[java.lang.Double])
          case LONG       => org.mongodb.scala.bson.BsonInt64(obj.asInstanceOf[java.lang.Long])
          case STRING     => org.mongodb.scala.bson.BsonString(obj.asInstanceOf[String])
          case TIME       => org.mongodb.scala.bson.BsonString(formatTime(obj.asInstanceOf[java.util.Date]))
          // Only TIMESTAMP keeps its instant as a BSON date; DATE and TIME above lose one half of
          // it.
          case TIMESTAMP  => org.mongodb.scala.bson.BsonDateTime(obj.asInstanceOf[java.util.Date])
          case UNKNOWN    => org.mongodb.scala.bson.BsonString(String.valueOf(obj))
          case _          => throw new MatchError(s"Can't convert ${String.valueOf(obj).take(20)} to $dt")
        }
    }.recoverWith {
      case ex =>
        log.warn(s"Can't convert ${String.valueOf(obj).take(20)} to $dt")
        Failure(ex)
    }

  def formatDate(d: java.util.Date): String = ISODate.format(java.time.Instant.ofEpochMilli(d.getTime))
  def formatTime(d: java.util.Date): String = ISOTime.format(java.time.Instant.ofEpochMilli(d.getTime))

  /**
   * Types without an exact case, such as Decimal128, go through BsonNumber's doubleValue, and
   * BsonNull becomes the literal text "null".
   */
  def asString(value: BsonValue): String =
    value match {
      case x: BsonString   => x.getValue
      case x: BsonInt32    => String.valueOf(x.getValue)
      case x: BsonInt64    => String.valueOf(x.getValue)
      case x: BsonDouble   => String.valueOf(x.getValue)
      case x: BsonBoolean  => String.valueOf(x.getValue)
      case x: BsonNumber   => String.valueOf(x.doubleValue)
      case x: BsonDateTime => ISO.format(java.time.Instant.ofEpochMilli(x.getValue))
      case _: BsonNull     => "null"
      case x               => String.valueOf(x)
    }
}
