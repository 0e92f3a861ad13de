package ambience.etl.jdbc

import ambience.etl._
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

import java.sql.{Connection, PreparedStatement, Types}
import scala.collection.mutable.ListBuffer
import scala.util.Using

/**
 * Updates, for each record, the table's rows whose key columns hold the record's key values, setting the other
 * columns from the record's fields (named as the columns, in any case; with columns given, only those). The record
 * passes with the number of rows updated ("updateCount"); a failed update is logged and the record passes.
 */
object JDBCUpdater extends InfoStep[JDBCUpdater.Info](JDBCUpdater.Info())(deriveCodec) {
  val stepType: ETLStepType = ETLStepType("jdbc.JDBCUpdater")

  final case class Info(pool: String = "", table: String = "", keys: List[String] = Nil, columns: List[String] = Nil)

  /** The pools, for a panel's select. */
  def PoolChoices: List[Panel.SelectChoice] =
    ConnectionPool.getPoolNames.toList.sorted.map(p => Panel.SelectChoice(p, Json.fromString(p)))

  /** A connection of the pool for the stream, closed when the stream ends. */
  def withConnection[A](pool: String)(f: Connection => Observable[A]): Observable[A] =
    ConnectionPool.getPool(pool) match {
      case Some(p) => Observable.resource(Task(p.ds.getConnection))(c => Task(c.close())).flatMap(f)
      case None    => Observable.raiseError(new ETLException(s"JDBC pool $pool not available"))
    }

  /** A table's columns as the database names them, with their JDBC types and sizes. */
  final case class Column(name: String, dataType: Int, size: Int)

  def tableColumns(conn: Connection, table: String): (String, List[Column]) = {
    val md = conn.getMetaData
    val names = List(table, table.toUpperCase, table.toLowerCase).distinct
    names.iterator.map { t =>
      Using.resource(md.getColumns(null, null, t, null)) { rs =>
        val cols = ListBuffer[Column]()
        while (rs.next()) cols += Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"))
        t -> cols.toList
      }
    }.find(_._2.nonEmpty).getOrElse(throw new ETLException(s"No table $table"))
  }

  /** The table's columns that the record fields map to: field name -> column (all columns when none are named). */
  def mapColumns(all: List[Column], fields: List[String]): List[(String, Column)] =
    if (fields.isEmpty) all.map(c => c.name -> c)
    else fields.map(f => f -> all.find(_.name.equalsIgnoreCase(f)).getOrElse(throw new ETLException(s"No column $f")))

  def quote(conn: Connection, name: String): String = {
    val q = conn.getMetaData.getIdentifierQuoteString.trim
    q + name.replace(q, q + q) + q
  }

  /** The inserter that binds the record's field to the statement's parameter at idx, by the column's type. */
  def inserter(ps: PreparedStatement, idx: Int, field: String, c: Column): ColumnInserter = c.dataType match {
    case Types.VARCHAR | Types.NVARCHAR | Types.LONGVARCHAR | Types.LONGNVARCHAR | Types.CLOB | Types.NCLOB =>
      StringInserter(ps, c.dataType, idx, field)
    case Types.CHAR | Types.NCHAR => if (c.size == 1) CharInserter(ps, c.dataType, idx, field) else StringInserter(ps, c.dataType, idx, field)
    case Types.BOOLEAN | Types.BIT => BooleanInserter(ps, c.dataType, idx, field)
    case Types.TINYINT             => ByteInserter(ps, c.dataType, idx, field)
    case Types.SMALLINT            => ShortInserter(ps, c.dataType, idx, field)
    case Types.INTEGER             => IntInserter(ps, c.dataType, idx, field)
    case Types.BIGINT              => LongInserter(ps, c.dataType, idx, field)
    case Types.DOUBLE | Types.FLOAT | Types.REAL => DoubleInserter(ps, c.dataType, idx, field)
    case Types.DECIMAL | Types.NUMERIC => DecimalInserter(ps, c.dataType, idx, field)
    case Types.DATE                => DateInserter(ps, c.dataType, idx, field)
    case Types.TIME | Types.TIME_WITH_TIMEZONE => TimeInserter(ps, c.dataType, idx, field)
    case Types.TIMESTAMP | Types.TIMESTAMP_WITH_TIMEZONE => TimestampInserter(ps, c.dataType, idx, field)
    case Types.BLOB | Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY => BlobInserter(ps, c.dataType, idx, field)
    case _                         => UnknownInserter(ps, c.dataType, idx, field)
  }

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from =>
    withConnection(info.pool) { conn =>
      val (table, all) = tableColumns(conn, info.table)
      val keys = mapColumns(all, info.keys)
      val sets = mapColumns(all, info.columns).filterNot(f => keys.exists(_._2 == f._2))
      val sql = s"UPDATE ${quote(conn, table)} SET ${sets.map(c => quote(conn, c._2.name) + " = ?").mkString(", ")} " +
        s"WHERE ${keys.map(c => quote(conn, c._2.name) + " = ?").mkString(" AND ")}"
      Observable.resource(Task(conn.prepareStatement(sql)))(ps => Task(ps.close())).flatMap { ps =>
        val binders = (sets ++ keys).zipWithIndex.map { case ((f, c), i) => inserter(ps, i + 1, f, c) }
        from.mapEval { doc =>
          Task { binders.foreach(_(doc)); doc.updated("updateCount" -> BsonInt32(ps.executeUpdate())) }.attempt.flatMap {
            case Right(out) => Task.now(out)
            case Left(ex)   => cxt.logRecord(Builder.withError(doc, s"$ex"), LogMessage.Error(s"${stepType.id} ${info.table}: $ex"))
          }
        }
      }
    }

  def items(info: Info) = List(
    PanelItem.select("pool", "Database", Json.fromString(info.pool), PoolChoices),
    PanelItem.text("table", "Table", info.table),
    PanelItem.textList("keys", "Keys", info.keys),
    PanelItem.textList("columns", "Columns", info.columns))
}
