/*
 * Crops an image stored in a record's "bytes" field to a rectangle whose corner and size come from
 * four integer fields, and offers a panel for choosing those field names. The panel reads the
 * step's JSON as Info, falling back to defaults, and savePanel writes the edited names back as
 * JSON. build decodes the same JSON and maps each streamed record through cropDocument, then
 * cropBytes, then cropImage.
 */
package ambience.etl.image

import monix.eval._
import monix.reactive._
import cats.implicits._
import io.circe.generic.auto._, io.circe.syntax._
import io.circe.Json
import org.mongodb.scala.bson.{BsonBinary, BsonInt32, BsonString, Document}
import ambience.etl._
import ambience.etl.serverui._, PanelBuilder.Context
import ambience.panel._
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import com.alvator.arch.{LoggingHelper2, MimeType}
import scala.util.Try

object CropField extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("image.CropField")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // A missing or undecodable config still opens the panel with default names; build instead
    // reports the decode failure.
    val info = json.as[Info].toOption.getOrElse(Info())

    val x = PanelItem.text("xField", "X Field", info.xField)
    val y = PanelItem.text("yField", "Y Field", info.yField)
    val w = PanelItem.text("wField", "Width Field", info.wField)
    val h = PanelItem.text("hField", "Height Field", info.hField)

    Task(Panel(List(x, y, w, h)))
  }

  def savePanel(
      cxt: Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    // A decode failure becomes its message; on success only the step's json is replaced by the
    // re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  case class Info(
      xField: String = "x",
      yField: String = "y",
      wField: String = "width",
      hField: String = "height"
  )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // On success the result is a stream transform that captures info.
    json.as[Info].bimap(err => error(step, err), info => from => run(info)(from))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(cropDocument(info))

  // Documents without image bytes, a mime type or all four integer
  // coordinates are passed through unchanged.
  private def cropDocument(info: Info)(doc: Document) =
    doc.get[BsonBinary]("bytes").map(_.getData()) match {
      case Some(bytes) =>
        doc
          .get[BsonString]("mimeType")
          .flatMap(mimeType => cropBytes(doc, info, bytes, mimeType))
          .getOrElse(doc)
      case None => doc
    }

  private def cropBytes(
      doc: Document,
      info: Info,
      bytes: Array[Byte],
      mimeType: BsonString
  ) =
    for {
      // A missing field, or one not stored as a 32-bit integer, yields None and skips the crop.
      x      <- doc.get[BsonInt32](info.xField).map(_.getValue)
      y      <- doc.get[BsonInt32](info.yField).map(_.getValue)
      width  <- doc.get[BsonInt32](info.wField).map(_.getValue)
      height <- doc.get[BsonInt32](info.hField).map(_.getValue)
      // A mime type that imageExt cannot map also yields None.
      ext    <- ImageUtil.imageExt(MimeType(mimeType.getValue))
    } yield cropImage(bytes, x, y, width, height, ext, doc)

  // Any failure while decoding or cropping leaves the document as it was.
  private def cropImage(
      bytes: Array[Byte],
      x: Int,
      y: Int,
      width: Int,
      height: Int,
      ext: String,
      doc: Document
  ) =
    Try {
      val in           = new ByteArrayInputStream(bytes)
      val image        = ImageIO.read(in)
      // The rectangle must fit the image: x=10 with width=100 on an 80-pixel-wide image throws.
      // ImageIO.read returns null for unreadable data, which also throws here.
      val croppedImage = image.getSubimage(x, y, width, height)
      val out          = new ByteArrayOutputStream()
      ImageIO.write(croppedImage, ext, out)
      out.flush()
      // Only "bytes" changes; mimeType and the coordinate fields keep their old values.
      doc.updated("bytes", BsonBinary(out.toByteArray()))
    }.toOption.getOrElse(doc)

}
