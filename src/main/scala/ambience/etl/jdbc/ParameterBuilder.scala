/*
 * Turns SQL containing named ?{name} placeholders into a JDBC PreparedStatement.
 * buildPreparedStatement converts the parameters to a BsonDocument, then toSQL and fixupQuery call
 * each other to walk the query. toSQL copies text up to each placeholder, and fixupQuery appends
 * the markers from replacementQMark and records the value in a shared SQL accumulator. Finally,
 * addParam binds the collected values in order, expanding arrays and skipping nulls so the indices
 * match the emitted markers.
 */
package ambience.etl.jdbc
import ambience.etl.Builder.Context
import cats.implicits._
import com.alvator.arch.LogMessage.{Debug, LogMessageList}
import com.alvator.arch.LoggingHelper2
import monix.execution.Scheduler.Implicits.global
import org.bson._
import org.mongodb.scala.bson.BsonDocument

import java.sql.{Connection, PreparedStatement}
import scala.util.matching.Regex

object ParameterBuilder extends LoggingHelper2 {
  import scala.collection.mutable.{ArrayBuffer, StringBuilder}

  /**
   * Mutable accumulator filled by toSQL and fixupQuery: the SQL text built so far and the
   * placeholder values in the order they appear.
   */
  case class SQL(query: StringBuilder, params: ArrayBuffer[BsonValue])

  val matcher: Regex = "\\?\\{([^}]*)\\}".r

  def buildPreparedStatement(cxt: Context, conn: Connection, jdbcdef: JDBCDefinition): PreparedStatement = {
    val sql = SQL(new StringBuilder(), ArrayBuffer[BsonValue]())
    toSQL(sql, BsonDocument(jdbcdef.parameters.noSpaces), jdbcdef.sql)
    log.info("SQL: " + sql.query.toString)
    // The log task is started and not awaited, so statement building does not wait on it.
    cxt.logT(Debug(sql.query.toString)).runToFuture
    val ps = conn.prepareStatement(sql.query.toString)
    // JDBC indices start at 1. Each addParam call returns the next free index, so a three-element
    // array advances it by three and a null not at all.
    var idx = 1
    val msgs  = try sql.params map { value =>
      val msg = Debug("Parameter: " + idx + " " + value)
      idx = addParam(ps, idx, value)
      msg
    } catch {
      // The statement is closed before rethrowing, so a failed bind does not leave it open.
      case e: Throwable =>
        ps.close()
        throw e
    }
    cxt.logT(LogMessageList(msgs.toList)).runToFuture
    ps
  }

  // Replaces each ?{name} placeholder with JDBC markers and collects the named values in order
  def toSQL(sql: SQL, params: BsonDocument, query: String): Unit = {
    val idx = query.indexOf("?{")
    if (idx >= 0) {
      val prefix = query.substring(0, idx)
      // The trailing "=" is dropped and re-emitted by replacementQMark, so "a = ?{a}" with a null
      // value becomes "a IS NULL" rather than "a = NULL". The "=" of ">=", "<=" and "!=" stays.
      if (prefix.trim.endsWith("=") && !prefix.trim.dropRight(1).lastOption.exists("<>!".contains(_))) {
        sql.query.append(prefix.trim.stripSuffix("="))
        fixupQuery(sql, params, query.substring(idx + 2), true)
      } else {
        sql.query.append(prefix)
        fixupQuery(sql, params, query.substring(idx + 2), false)
      }
    } else {
      sql.query.append(query)
    }
  }

  def extractParameterNames(query: String): List[String] = {
    matcher.findAllIn(query).map { m =>
      // Drops the leading "?{" and trailing "}", so "?{id}" yields "id".
      m.substring(2, m.length - 1)
    }.toList
  }

  def addParam(ps: PreparedStatement, idx: Int, value: BsonValue): Int = {
    value match {
      case v: BsonString =>
        ps.setString(idx, v.getValue)
        idx + 1
      case v: BsonInt32 =>
        ps.setInt(idx, v.getValue)
        idx + 1
      case v: BsonInt64 =>
        ps.setLong(idx, v.getValue)
        idx + 1
      case v: BsonDouble =>
        ps.setDouble(idx, v.getValue)
        idx + 1
      case v: BsonBoolean =>
        ps.setBoolean(idx, v.getValue)
        idx + 1
      case _: BsonNull =>
        idx
      case v: BsonArray =>
        var retIdx = idx
        val it = v.iterator()
        while (it.hasNext) {
          val value = it.next()
          retIdx = addParam(ps, retIdx, value)
        }
        retIdx
      case _ => throw new IllegalStateException("Unexpected value type: " + value)
    }
  }

  private def fixupQuery(sql: SQL, params: BsonDocument, query: String, needsEquals: Boolean): Unit = {
    val idx = query.indexOf("}")
    // A placeholder without a closing brace ends processing with an exception.
    if (idx < 0) {
      throw new IllegalStateException("Malformed query at: " + query)
    } else {
      val name = query.substring(0, idx)
      val value = params.get(name)
      sql.query.append(replacementQMark(value, needsEquals))
      sql.params.append(value)
      // Recurses on the text after the brace to handle any later placeholders.
      toSQL(sql, params, query.substring(idx + 1))
    }
  }

  private def replacementQMark(value: BsonValue, needsEquals: Boolean): String = {
    value match {
      case v: BsonArray =>
        val marks = Array.fill[String](v.size)("?").mkString(",")
        // For example, a three-element array after "=" yields " IN (?,?,?) ", and inside other SQL
        // it yields "?,?,?".
        if (needsEquals) " IN (" + marks + ") " else marks
      // NULL is written literally, which is why addParam binds nothing for a BsonNull.
      case _ : BsonNull => (if (needsEquals) " IS NULL " else " NULL ")
      case _ => if (needsEquals) " = ? " else " ? "
    }
  }
}
