/*
 * Crops images carried in ETL records and provides the settings panel for that step. A step's JSON
 * decodes to Info: buildPanel shows its four integers, savePanel writes submitted values back, and
 * build returns a flow that runs run over each record. run swaps a record's "bytes" for the
 * cropped, re-encoded image, and returns the record unchanged whenever anything is missing or
 * fails.
 */
package ambience
package etl
package image

import cats.implicits._
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import com.alvator.arch.MimeType
import com.alvator.arch.LoggingHelper2
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import scala.util.Try
import serverui._
import Builder._

object Crop extends PanelBuilder with LoggingHelper2 {
  case class Info(x: Int = 0, y: Int = 0, width: Int = 0, height: Int = 0)

  val stepType = ETLStepType("image.Crop")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that won't decode opens the panel at all zeros instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val x = PanelItem.integer("x", "X", info.x)
    val y = PanelItem.integer("y", "Y", info.y)
    val w = PanelItem.integer("width", "Width", info.width)
    val h = PanelItem.integer("height", "Height", info.height)

    Task(Panel(List(x, y, w, h)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map { doc =>
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        doc.get[BsonString]("mimeType") match {
        case None => doc
        case Some(mimeType) =>
          ImageUtil.imageExt(MimeType(mimeType.getValue)) match {
            case None => doc
            // Any exception here leaves the record untouched, including the one from a null image
            // when ImageIO cannot read the bytes.
            case Some(ext) => Try {
              val in = new ByteArrayInputStream(bytes)
              val image = ImageIO.read(in)
              // Throws when the region leaves the image; a 100-wide image with x 50 and width 60
              // keeps the original.
              val croppedImage = image.getSubimage(info.x, info.y, info.width, info.height)

              val out = new ByteArrayOutputStream()
              ImageIO.write(croppedImage, ext, out)
              out.flush
              doc.updated("bytes", BsonBinary(out.toByteArray))
            }.toOption.getOrElse(doc)
          }
        }
      case None => doc
    }
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike buildPanel, bad JSON here is a build error.
    step.json.as[Info].bimap(error(step, _), info => run(info)(_))
}
