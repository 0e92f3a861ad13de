package ambience.etl

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.{Codec, Decoder, Json}
import io.circe.syntax.*
import monix.eval.Task
import org.bson.BsonValue

/**
 * Base of a step whose settings are one Info case class: read over its defaults when built, shown by its panel items
 * and saved as the encoded Info. Subclasses give the default Info, its codec, the panel items and the flow.
 */
abstract class InfoStep[I](default0: => I)(codec0: => Codec.AsObject[I]) extends PanelBuilder with LoggingHelper2:
  lazy val default: I = default0
  given codec: Codec.AsObject[I] = codec0

  def items(info: I): List[Panel.Item]

  def flow(cxt: Builder.Context, info: I): BsonFlow

  def read(json: Json): Decoder.Result[I] = default.asJson.deepMerge(json).as[I]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    read(step.json).fold(err => Left(error(step, err)), info => Right(flow(cxt, info)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    Task(Panel(items(read(step.json).getOrElse(default))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(read(results).fold(err => Left(err.message), info => Right(step.copy(json = info.asJson))))

object InfoStep:
  /** The output field: output when it is a usable name, else the input field. */
  def out(field: String, output: String): String = Util.safeFieldName(output).getOrElse(field)

  /** Each record with f of its field's value put into output (the field); records f gives nothing for pass. */
  def mapField(field: String, output: String)(f: BsonValue => Option[BsonValue]): BsonFlow =
    _.map(doc => BsonETL.get(doc, field).flatMap(f).fold(doc)(BsonETL.put(doc, out(field, output), _)))
