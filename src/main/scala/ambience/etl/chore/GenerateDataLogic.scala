/*
 * Runs a data-generation job against one named store of a composite data source, and turns
 * schema-typed data records into BSON documents for ETL. runJ checks for a current user and a
 * composite source, adding a job log entry for each failure case, then hands off to run. run
 * copies the job parameters into a push context and calls the generator for the matching store.
 * toETLRecord converts each column through toValue. formatDate, formatTime and asString render
 * dates, times and BSON values as text.
 */
package ambience.etl.chore

import ambience.etl.ETLRecord
import ambience.module.CurrentUser
import ambience.module.UserDB.User
import com.alvator.arch.job.{JobInfo, JobLogging}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.data2._
import com.alvator.data2.datasource.composite.CompositeDataSource
import com.alvator.ensemble.ds.DSUtil
import org.bson.{BsonDocument, BsonValue}
import java.time.format.DateTimeFormatter
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.Failure

object GenerateDataLogic extends LoggingHelper2:
  val TYPE = "GenerateData"
  /**
   * All three formatters use the JVM's default zone and locale, so one instant can render
   * differently on hosts set to different time zones.
   */
  lazy val ISO: DateTimeFormatter = DateTimeFormatter
    .ISO_LOCAL_DATE_TIME
    .withLocale( Locale.getDefault() )
    .withZone( ZoneId.systemDefault() )
  lazy val ISODate: DateTimeFormatter = DateTimeFormatter
    .ISO_LOCAL_DATE
    .withLocale( Locale.getDefault() )
    .withZone( ZoneId.systemDefault() )
  lazy val ISOTime: DateTimeFormatter = DateTimeFormatter
    .ISO_LOCAL_TIME
    .withLocale( Locale.getDefault() )
    .withZone( ZoneId.systemDefault() )

  /**
   * Resolved on first use, not when the object is loaded.
   */
  lazy val dsm = Elixir.get[DataSourceManager]

  def runJ(
      dsName: String,
      datastore: String,
      params: java.util.Map[String, String]): Unit =
    // Every failure path only adds a job log entry; none throws to the caller.
    CurrentUser.get match
      case Some(user) => AuthWrapper.withUser(user) {
        // A null return means no source has that name; a source of another type is reported with
        // its type.
        dsm.getDataSource(dsm, dsName) match
          case null => JobLogging.add(JobInfo(TYPE, s"No Composite Datasource $dsName found"))
          case ds: CompositeDataSource => run(user, ds, datastore, params.asScala.toMap)
          case ds => JobLogging.add(JobInfo(TYPE, s"Expected Composite Datasource at $dsName, got ${ds.getType}"))
      }
      case None => JobLogging.add(JobInfo(TYPE, "No current user defined"))

  def run(
      user: User,
      ds: CompositeDataSource,
      datastore: String,
      params: Map[String, String]): Unit =
    AuthWrapper.withUser(user) {
      val pushCxt = DefaultPushContext()
      params.foreach { pair =>
        pushCxt.setParameter(pair._1, pair._2)
      }
      val allStores = ds.getDataStores.asScala.toList
      // Names must match exactly. When nothing matches, the log lists every available store name
      // in sorted order.
      allStores.find(_.getName == datastore) match
        case Some(store) =>
          val count = DSUtil.generate(ds, pushCxt, store)
          JobLogging.add(JobInfo(TYPE, s"Loaded $count records"))
        case None =>
          JobLogging.add(JobInfo(TYPE, s"Store not found: $datastore available: ${allStores.map(_.getName).sorted.mkString(", ")}"))
    }

  def toETLRecord(
      cols: Vector[SchemaItem])(
      rec: DataRecord): ETLRecord =
    val doc = BsonDocument()
    // Column i is read from position i of the record, so cols must be in the record's order. A
    // failed conversion becomes None, so that field is left out of the document rather than
    // written as null.
    cols.zipWithIndex.foreach { (col, i) =>
      toValue(col.`type`, rec.getData(i))
        .toOption
        .map(doc.append(col.name, _))
    }
    org.mongodb.scala.bson.Document(doc)

  def toValue(dt: DataType, obj: Object): Try[BsonValue] =
    import org.mongodb.scala.bson._
    import DataType._
    // A value whose runtime class differs from the declared type makes the cast throw, and that is
    // caught here. recoverWith logs the first 20 characters of the value and passes the failure
    // on.
    Try {
      obj match
        case null => BsonNull()
        case o => dt match
          case BOOLEAN => BsonBoolean(o.asInstanceOf[java.lang.Boolean])
          case BYTE_ARRAY => BsonBinary(o.asInstanceOf[Array[Byte]])
          // DATE and TIME are stored as formatted strings, while TIMESTAMP keeps a native BSON
          // date-time.
          case DATE => BsonString(formatDate(o.asInstanceOf[Date]))
          case DECIMAL => BsonDecimal128(o.asInstanceOf[java.math.BigDecimal])
          case DOUBLE => BsonDouble(o.asInstanceOf[java.lang.Double])
          case LONG => BsonInt64(o.asInstanceOf[java.lang.Long])
          case STRING => BsonString(o.asInstanceOf[String])
          case TIME => BsonString(formatTime(o.asInstanceOf[Date]))
          case TIMESTAMP => BsonDateTime(o.asInstanceOf[Date])
          case UNKNOWN => BsonString(String.valueOf(o))
          case _ => throw MatchError(s"Can't convert ${String.valueOf(obj).take(20)} to ${dt}")
    }.recoverWith { case ex =>
      log.warn(s"Can't convert ${String.valueOf(obj).take(20)} to ${dt}")
      Failure(ex)
    }

  def formatDate(d: Date): String =
    ISODate.format(Instant.ofEpochMilli(d.getTime))

  def formatTime(d: Date): String =
    ISOTime.format(Instant.ofEpochMilli(d.getTime))

  def asString(value: BsonValue): String =
    import org.bson._
    // The specific numeric cases must stay before BsonNumber, so that an Int32 prints as an
    // integer; other numbers are printed as doubles. With a UTC default zone, a BsonDateTime of 0
    // renders as "1970-01-01T00:00:00".
    value match
      case str: BsonString => str.getValue
      case i: BsonInt32 => String.valueOf(i.getValue)
      case l: BsonInt64 => String.valueOf(l.getValue)
      case d: BsonDouble => String.valueOf(d.getValue)
      case b: BsonBoolean => String.valueOf(b.getValue)
      case n: BsonNumber => String.valueOf(n.doubleValue)
      case d: BsonDateTime => ISO.format(Instant.ofEpochMilli(d.getValue))
      case n: BsonNull => "null"
      case v => String.valueOf(v)
