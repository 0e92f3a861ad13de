/*
 * Compiles the stylesheet once at build into Templates, then for each record makes a fresh
 * Transformer, parses the record's bytes with a namespace-aware SAX parser whose external-entity
 * features are off, and writes the output back as the record's bytes; a failure is sent to the
 * record log instead of stopping the stream.
 */
package ambience.etl.xml

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, StringReader}
import javax.xml.transform.{Templates, TransformerFactory}
import javax.xml.transform.stream.{StreamResult, StreamSource}
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.sax.SAXSource
import org.xml.sax.InputSource

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary

/**
 * Transforms the XML in each record's bytes with the step's XSLT stylesheet; the result replaces the bytes. A
 * stylesheet that does not compile fails the build; a record whose bytes cannot be transformed is logged and passed on.
 */
object XSLTProcessor extends PanelBuilder {

  final case class Info(xslt: String = "")

  val stepType = ETLStepType("xml.XSLTProcessor")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      // Keys missing from the step's JSON take Info's defaults through the merge, so an empty step
      // decodes with a blank stylesheet.
      info      <- (Info().asJson deepMerge step.json).as[Info].leftMap(error(step, _))
      // Compiling here reports a stylesheet error as a BuildError naming the step, before any
      // record flows.
      templates <- Either.catchNonFatal(TransformerFactory.newInstance.newTemplates(new StreamSource(new StringReader(info.xslt))))
                     .leftMap(ex => BuildError(s"${stepType.id}: bad stylesheet: ${ex.getMessage}"))
    } yield run(cxt, templates)(_)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.editor("xslt", "XSLT Stylesheet", info.xslt, "xml", 20))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context, templates: Templates)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      // A record without a binary bytes field is logged with the message "no bytes" rather than
      // failing the stream.
      doc.get[BsonBinary]("bytes").toRight("no bytes").flatMap { bytes =>
        Either.catchNonFatal {
          val out = new ByteArrayOutputStream
          templates.newTransformer.transform(recordSource(bytes.getData), new StreamResult(out))
          out.toByteArray
        }.leftMap(_.getMessage)
      } match {
        case Right(result) => Task.now(doc.updated("bytes", BsonBinary(result)))
        case Left(msg)     => cxt.logRecord(doc, LogMessage.Warn(s"${stepType.id}: $msg"))
      }
    }

  private def recordSource(data: Array[Byte]): SAXSource = {
    // A new parser is made for each record, with the same external-entity features switched off
    // that XMLSource turns off for its DOM parser.
    val spf = SAXParserFactory.newInstance
    spf.setNamespaceAware(true)
    XMLSource.ExternalEntityFeatures.foreach(spf.setFeature(_, false))
    new SAXSource(spf.newSAXParser.getXMLReader, new InputSource(new ByteArrayInputStream(data)))
  }
}
