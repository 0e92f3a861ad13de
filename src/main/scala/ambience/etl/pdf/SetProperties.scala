/*
 * Rewrites the title, author, subject and keywords in the document information of a PDF held in
 * each record's "bytes" field. build decodes the step's JSON as Info and, if that succeeds,
 * returns run, which maps setProperties over the record stream. buildPanel and savePanel show and
 * store the same Info through a four-field editor panel.
 */
package ambience.etl.pdf

import ambience.bson.BsonETL
import ambience.etl.Builder.{Context => BuildContext}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PBC}
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.ARM
import com.alvator.arch.param.Template
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive._
import org.bson.BsonBinary

import java.io.ByteArrayOutputStream

/**
 * Accepts a stream of documents (ETLRecords), adds this information to each document,
 * and places the updated PDF back in "bytes."
 */

object SetProperties extends PanelBuilder {

  val stepType = ETLStepType("pdf.SetProperties")

  def build(cxt: BuildContext, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError through error(step); a decoded Info yields the flow
    // from run.
    step.json.as[Info].bimap(error(step), run)
  }

  def buildPanel(cxt: PBC, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode still gives a panel, filled with Info's empty defaults.
    val info = step.json.as[Info].toOption getOrElse Info()

    val titleField = PanelItem.text("title", "Title", info.title)
    val authorField = PanelItem.text("author", "Author", info.author)
    val subjectField = PanelItem.text("subject", "Subject", info.subject)
    val keywordsField = PanelItem.textList("keywords", "Keywords", info.keywords)

    Task(Panel(List(titleField, authorField, subjectField, keywordsField)))
  }

  def savePanel(
    cxt: PBC, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // Re-encoding the decoded Info means only its four fields are stored in the step.
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Implementation

  final case class Info(
    title:    String = "",
    author:   String = "",
    subject:  String = "",
    keywords: List[String] = Nil
  )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from map (setProperties(info))

  def setProperties(info: Info)(doc: ETLRecord): ETLRecord = {
    // Template keys resolve to this record's own values, read as strings.
    def lookup(k: String) = BsonETL.get(doc, k).map(BsonUtils.asString)

    doc.get[BsonBinary]("bytes").map(_.getData) match {
      // Records without binary "bytes" pass through unchanged.
      case None        => doc
      case Some(bytes) => ARM.run { arm =>
        import arm._
        val document    = manage(PdfCategory.loadDocument(bytes))
        val information = document.getDocumentInformation

        // Empty settings keep the PDF's existing value instead of clearing it.
        if (info.title.nonEmpty)
          information.setTitle(Template(info.title)   substitute lookup)
        if (info.author.nonEmpty)
          information.setAuthor(Template(info.author)  substitute lookup)
        if (info.subject.nonEmpty)
          information.setSubject(Template(info.subject) substitute lookup)
        if (info.keywords.nonEmpty) {
          // Keywords are substituted one by one and then joined with commas, so a and b give
          // "a,b".
          val ks = info.keywords map (k => Template(k) substitute lookup)
          information.setKeywords(ks mkString ",")
        }

        document.setDocumentInformation(information)

        val baos = new ByteArrayOutputStream()
        document.save(baos)
        // The re-saved PDF replaces the old bytes, and the record's other fields stay.
        doc.updated("bytes" -> baos.toByteArray)
      }
    }
  }
}
