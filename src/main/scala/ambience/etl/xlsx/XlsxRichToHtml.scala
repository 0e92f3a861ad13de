/*
 * Converts the rich-text cells of a record into HTML strings, or unwraps them to their plain
 * value. apply decides per field: fields listed in info.htmlFields that are documents with a
 * string "value" and an array of "runs" go through toFormattingRuns and then toHtml; other fields
 * are replaced by their "value". toHtml escapes each run's text, wraps it in b/i/u tags and maps
 * whitespace to HTML. urlToHyperlink then turns the first URL match into a link.
 */
package ambience
package etl
package xlsx

import com.alvator.mongodb.BsonUtils._
import org.bson._
import org.mongodb.scala.bson.Document

import scala.jdk.CollectionConverters.ListHasAsScala
import XlsxRichReader.Info

object XlsxRichToHtml {
  /**
   * Default URL pattern; urlToHyperlink compiles info.urlRegex instead only when its trimmed text
   * differs from this string.
   */
  val URLRegexStr =
    "(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?"
  val URLRegex = URLRegexStr.r

  def apply(info: Info)(rec: ETLRecord): ETLRecord = {
    // Entries are trimmed and blanks dropped, so " a, ,b " selects fields "a" and "b".
    val fields = info.htmlFields.split(",").toList.map(_.trim).filter(_.nonEmpty)
    if (fields.isEmpty) {
      rec.map {
        case (field, bv) => field -> get(bv, "value").getOrElse(bv)
      }
    } else {
      rec.map {
        case (field, bv) => field ->
          (if (fields.contains(field)) {
            // A listed field that is not a document, or lacks a string value or a runs array, is
            // kept whole rather than unwrapped.
            if (bv.isDocument) {
              (for {
                value <- get(bv, "value").flatMap(asString)
                runs <- get(bv, "runs").flatMap { runs =>
                  if (runs.isArray) Some(runs.asArray) else None
                }.map(_.getValues.asScala.toList)
              } yield toHtml(info, value, toFormattingRuns(runs))).getOrElse(bv)
            } else bv
          } else {
            get(bv, "value").getOrElse(bv)
          })
      }
    }
  }

  def bold(isBold: Boolean)(str: String): String = {
    if (isBold) {
      "<b>" + str + "</b>"
    } else {
      str
    }
  }

  def italic(isItalic: Boolean)(str: String): String = {
    if (isItalic) {
      "<i>" + str + "</i>"
    } else {
      str
    }
  }

  def underline(underline: Int)(str: String): String = {
    if (underline > 0) {
      "<u>" + str + "</u>"
    } else {
      str
    }
  }

  def asString(bv: BsonValue): Option[String] = {
    if (bv.isString) Some(bv.asString().getValue) else None
  }

  def toDoc(bv: BsonValue): Option[Document] = {
    if (bv.isDocument) Some(Document(bv.asDocument())) else None
  }

  def toFormattingRuns(list: List[BsonValue]): List[FormattingRun] = {
    // Any run missing one of the six keys, or holding another BSON type, is dropped without error.
    list.flatMap { bv =>
      toDoc(bv).flatMap { doc =>
        for {
          begin <- doc.get[BsonInt32]("begin").map(_.getValue)
          length <- doc.get[BsonInt32]("length").map(_.getValue)
          font <- doc.get[BsonString]("font").map(_.getValue)
          bold <- doc.get[BsonBoolean]("bold").map(_.getValue)
          italic <- doc.get[BsonBoolean]("italic").map(_.getValue)
          underline <- doc.get[BsonInt32]("underline").map(_.getValue)
        } yield FormattingRun(begin, length, font, bold, italic, underline)
      }
    }
  }

  def toHtml(info: Info, value: String, runs: List[FormattingRun]): BsonValue = {
    val s = runs.map { run =>
      // Only text covered by runs is emitted, and begin plus length must lie within value or
      // substring throws.
      val str = escapeHtml(value.substring(run.begin, run.begin + run.length))
      // Bold wraps innermost and underline outermost: a bold, italic, non-underlined run "x" gives
      // "<i><b>x</b></i>".
      val fn = (bold(run.bold) _).andThen(italic(run.italic)).andThen(underline(run.underline))
      fn(str)
    }
    // CRLF is replaced first so it yields one <br>, not two; each run of two or more spaces
    // becomes a single &emsp;.
    val res = s.mkString
      .replaceAll("\\r\\n", "\\n")
      .replaceAll("\\n", "<br>")
      .replaceAll("\\t", "&ensp;")
      .replaceAll("[ ]{2,}", "&emsp;")
    BsonString(urlToHyperlink(info, res))
  }

  private def escapeHtml(text: String): String = {
    val sb = new StringBuilder(text.length)
    text.foreach {
      case '&'  => sb.append("&amp;")
      case '<'  => sb.append("&lt;")
      case '>'  => sb.append("&gt;")
      case '"'  => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c    => sb.append(c)
    }
    sb.toString
  }

  def urlToHyperlink(info: Info, str: String): String = {
    def toHyperlink(url: String) =
      "<a href=\"" ++ url ++ "\" target=\"_blank\">" ++ url ++ "</a>"

    val regex = if (info.urlRegex.trim != URLRegexStr) info.urlRegex.trim.r else URLRegex
    if (str.isEmpty) {
      str
    } else {
      regex.findFirstMatchIn(str) match {
        case Some(m) =>
          // cut the match at the first whitespace or tag and drop trailing punctuation
          val url = str
            .substring(m.start, m.end)
            .takeWhile(c => !c.isWhitespace && c != '<')
            .reverse
            .dropWhile(!_.isLetterOrDigit)
            .reverse
          // Only the first match is sought, but replace links every occurrence of that exact text.
          str.replace(url, toHyperlink(url))
        case None => str
      }
    }
  }

  final case class Context(value: String, runs: List[FormattingRun])
  /**
   * font is read from the run but not rendered.
   */
  final case class FormattingRun(
      begin: Int,
      length: Int,
      font: String,
      bold: Boolean,
      italic: Boolean,
      underline: Int
  )

}
