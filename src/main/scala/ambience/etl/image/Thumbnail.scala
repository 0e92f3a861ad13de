/*
 * An ETL step that replaces an image record's bytes with a resized PNG thumbnail, plus the
 * settings panel for that step. Info holds width, height and keepRatio as the step's JSON:
 * buildPanel shows them as form items, savePanel decodes the form back into the step, and build
 * decodes them to make the stream transform. For each record, run reads "bytes" and "mimeType",
 * converts non-PNG images to PNG, sizes the result with calculateSize, redraws it with resizeImage
 * and writes the PNG back.
 */
package ambience.etl.image

import java.awt.Image
import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import ambience.etl
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BuildError, Builder, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import javax.imageio.ImageIO
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString}

import scala.util.Try

object Thumbnail extends PanelBuilder with LoggingHelper2 {
  case class Size(w: Int, h: Int)
  
  val stepType: ETLStepType = ETLStepType("image.Thumbnail")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // JSON that does not decode shows the Info defaults rather than failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val w = PanelItem.integer("width", "Width", info.width)
    val h = PanelItem.integer("height", "Height", info.height)
    val ratio = PanelItem.checkbox("keepRatio", "Keep Ratio", info.keepRatio)
    Task(Panel(List(w, h, ratio)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, etl.BsonFlow] =
    // A decode failure becomes a BuildError; on success run is partly applied with the decoded
    // settings, giving the flow.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info) _
    )

  /**
   * Encodes to PNG in memory and decodes it again, so the returned image is a decoded PNG.
   */
  def convertToPng(image: BufferedImage): BufferedImage = {
    val out = new ByteArrayOutputStream
    ImageIO.write(image, "PNG", out)
    out.close()

    val in = new ByteArrayInputStream(out.toByteArray)
    val pngImage = ImageIO.read(in)
    in.close()

    pngImage
  }

  def resizeImage(image: BufferedImage, size: Size): BufferedImage = {
    // Opaque sources get an RGB canvas and all others ARGB, so any transparency is kept.
    val imageType =
      if (image.getTransparency == java.awt.Transparency.OPAQUE)
        BufferedImage.TYPE_INT_RGB
      else
        BufferedImage.TYPE_INT_ARGB
    val thumbnail = new BufferedImage(size.w, size.h, imageType)
    val g = thumbnail.createGraphics()
    g.drawImage(image.getScaledInstance(size.w, size.h, Image.SCALE_SMOOTH), 0, 0, size.w, size.h, null)
    g.dispose()

    thumbnail
  }

  /**
   * With keepRatio the result fits inside width by height; for example, a 200x100 source with a
   * 50x50 target has sourceRatio 2 > 1, giving Size(50, round(50/2) = 25).
   */
  def calculateSize(info: Info, image: BufferedImage): Size =
    if (info.keepRatio) {
      val sourceRatio = image.getWidth.toDouble / image.getHeight
      val targetRatio = info.width.toDouble / info.height
      if (sourceRatio == targetRatio)
        Size(info.width, info.height)
      else if (sourceRatio > targetRatio)
        Size(info.width, Math.round(info.width / sourceRatio).toInt)
      else
        Size(Math.round(info.height * sourceRatio).toInt, info.height)
    } else Size(info.width, info.height)

  def run(info: Info)(from: Observable[etl.ETLRecord]): Observable[etl.ETLRecord] = from.map { doc =>
    // A zero or negative width or height turns the step into a pass-through.
    if (info.height <= 0 || info.width <= 0)
      doc
    else
      doc.get[BsonBinary]("bytes").map(_.getData) match {
        case Some(bytes) =>
          doc.get[BsonString]("mimeType") match {
            case None =>
              doc
            case Some(bs) =>
              // Any exception while decoding, resizing or encoding returns the record unchanged.
              Try {
                val in = new ByteArrayInputStream(bytes)
                val image = ImageIO.read(in)
                val convertedImage =
                  if (bs.getValue == "image/png") image else convertToPng(image)
                val resizedImage = resizeImage(convertedImage, calculateSize(info, convertedImage))
                val out = new ByteArrayOutputStream
                ImageIO.write(resizedImage, "PNG", out)
                out.flush()
                // Both fields are replaced together so the mime type matches the new PNG bytes.
                doc.updated("bytes", BsonBinary(out.toByteArray)).updated("mimeType", "image/png")
              }.getOrElse(doc)
          }
        case None =>
          doc
      }
  }
  
  case class Info(
    width: Int = 50,
    height: Int = 50,
    keepRatio: Boolean = true
  )
}
