/*
 * Turns each mail record in an ETL stream into one with a rendered "html" field and an
 * "attachments" array. It reads the record's "content" parts, picks an HTML body (or falls back to
 * plain text), and rewrites inline image references into base64 data URIs. The same Content
 * instances flow through extraction, rewriting and result building, so flags set while rewriting
 * decide which parts count as attachments.
 */
package ambience.etl.mail

import java.util.Base64
import org.bson._
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

import com.alvator.arch.{LogMessage, LoggingHelper2, MimeInfo, Path}
import monix.eval.Task
import monix.reactive.Observable

import ambience.etl.Builder.Context
import ambience.etl._

object DeconstructMail extends Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("mail.DeconstructMail")

  /**
   * The step configuration is ignored and building never fails.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(from => run(cxt)(from))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Records are processed one at a time, and each output keeps its input's position.
    from.mapEval { doc =>
      for {
        _        <- cxt.logT(LogMessage.Info(s"processing ${subject(doc)}"))
        contents <- extractContents(doc)
        html     <- extractHtml(contents)
        res      <- buildResult(doc, contents, html)
      } yield res
    }

  def subject(doc: ETLRecord): String =
    (doc.get[BsonString]("subject") map (_.getValue)).getOrElse("<No subject>")

  def extractContents(doc: ETLRecord): Task[List[Content]] = Task {
    doc
      .get[BsonArray]("content")
      .map(
        _.getValues.asScala.toList
          .collect { case doc: BsonDocument => Content(ETLRecord(doc)) }
      )
      .getOrElse(
        Nil
      )
  }

  def extractHtml(contents: List[Content]): Task[String] = Task {
    // The first part whose type starts with "text/html" wins. Plain text is a fallback, and its
    // raw text is later parsed by Jsoup as if it were HTML.
    contents.find(_.contentType.startsWith("text/html")) match {
      case Some(html) => getStringOrElse(html.doc, "html", "")
      case None =>
        contents.find(_.contentType.startsWith("text/plain")).flatMap(c => getString(c.doc, "text")).getOrElse("")
    }
  }

  def buildResult(doc: ETLRecord, contents: List[Content], html: String): Task[ETLRecord] = Task {
    val newHtml =
      // A blank body skips parsing and yields "" rather than whitespace.
      if (html.trim.isEmpty)
        ""
      else
        Try(Jsoup.parse(html)) match {
          // processTree must run before the attachment filter below, because it marks the parts it
          // embeds as used.
          case Success(tree) => processTree(tree.body(), contents); tree.html
          case Failure(_)    => html
        }
    val attachments: Seq[BsonDocument] =
      // Parts without a filename are never attachments. Parts already embedded as images are
      // dropped.
      contents.filter(_.optFilename.nonEmpty).filterNot(_.isUsedInImage).map(_.doc.toBsonDocument)
    doc.updated("html" -> newHtml, "attachments" -> org.mongodb.scala.bson.BsonArray.fromIterable(attachments))
  }

  // Replaces image references with data URIs built from the matching attachments
  def processTree(e: Element, contents: List[Content]): Unit =
    // Recursion stops at img elements and only descends through other elements.
    if (e.tagName == "img") {
      val src = Option(e.attr("src")).getOrElse("")
      if (src.startsWith("cid:"))
        setImageFromCID(e, src, contents)
      else
        // A non-cid src is replaced by looking up the alt text as a filename. For example, alt
        // "logo.png" matching a part's filename gives data:<mime>;base64,<bytes>. With no match,
        // the src stays unchanged.
        Option(e.attr("alt")) flatMap getFile(contents) foreach (e.attr("src", _))
    } else
      e.children.iterator.asScala foreach (processTree(_, contents))

  def setImageFromCID(img: Element, src: String, contents: List[Content]): Unit = {
    val cid = src.stripPrefix("cid:")
    getFileWithCid(contents)(cid) foreach (img.attr("src", _))
  }

  def getFile(contents: List[Content])(name: String): Option[String] =
    contents find (_.optFilename contains name) flatMap (c =>
          c.optBytes map { bytes =>
            c.setUsedInImage()
            val mimeType = MimeInfo.mimeType(Path(name))
            s"data:${mimeType.value};base64,${Base64.getEncoder.encodeToString(bytes)}"
          }
        )

  def getFileWithCid(contents: List[Content])(cid: String): Option[String] = {
    log.info(s"getFileWithCid $cid")
    // Embedding requires bytes and a filename, since the MIME type comes from the filename.
    val res = contents find (_.optCid contains cid) flatMap (
      c =>
        c.optBytes flatMap (
          bytes =>
            c.optFilename map { name =>
              c.setUsedInImage()
              val mimeType = MimeInfo.mimeType(Path(name))
              s"data:${mimeType.value};base64,${Base64.getEncoder.encodeToString(bytes)}"
            }
      )
    )
    if (res.isEmpty) log.info(s"cid $cid not found")
    res
  }

  def getContentType(doc: ETLRecord): String =
    getStringOrElse(doc, "contentType", "application/octet-bytes")

  def getString(doc: ETLRecord, field: String): Option[String] =
    doc.get[BsonString](field) map (_.getValue)

  def getStringOrElse(doc: ETLRecord, field: String, default: String): String =
    getString(doc, field).getOrElse(default)

  final case class Content(doc: ETLRecord) {
    lazy val contentType: String                = getContentType(doc)
    lazy val optFilename: Option[String]        = getString(doc, "filename")
    lazy val headers: List[Header]              =
      doc.get[BsonArray]("headers")
         .map(_.getValues.asScala.toList.collect { case hdr: BsonDocument => ETLRecord(hdr) }.flatMap(buildHeader))
         .getOrElse(Nil)
    /**
     * The first "Content-ID" header, matched case-sensitively, is unwrapped; "<abc@x>" becomes
     * "abc@x".
     */
    lazy val optCid: Option[String]             = headers.find(_.name == "Content-ID").map(_.value.stripPrefix("<").stripSuffix(">"))
    lazy val optBytes: Option[Array[Byte]]      = doc.get[BsonBinary]("bytes").map(_.getData)

    /**
     * A mutable flag outside the case class fields, so equality and copies ignore it.
     */
    private var usedInImage = false
    def setUsedInImage(): Unit = {usedInImage = true}
    def isUsedInImage: Boolean = usedInImage
  }

  /**
   * A header is dropped unless both name and value are BSON strings.
   */
  def buildHeader(doc: ETLRecord): Option[Header] =
    for {
      name  <- doc.get[BsonString]("name") map (_.getValue)
      value <- doc.get[BsonString]("value") map (_.getValue)
    } yield Header(name, value)

  final case class Header(name: String, value: String)
}
