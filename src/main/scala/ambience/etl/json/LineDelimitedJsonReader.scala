package ambience.etl.json

import ambience.etl._
import io.circe.{Json, parser}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary

import scala.util.Try

/**
  * ETLStep that parses an incoming stream of line delimited Json documents
  * encoded in the 'bytes' property into the top level ETLRecord.  According to
  * the Json Lines spec the separator can either be a line feed (0x0A) or a
  * carriage return followed by a line feed (0x0D + 0x0A). So each rec in the
  * incoming stream can span many lines, and each line is parsed as one Json
  * document.  Records without 'bytes' are passed on unchanged.
  * {{{
  * ETLStep("json.LineDelimitedJsonReader")
  * }}}
  */

object LineDelimitedJsonReader extends Builder {

  val stepType = ETLStepType("json.LineDelimitedJsonReader")

  def build(cxt: Builder.Context, step: ETLStep) = Right { obs =>
    // flatMap because one incoming record expands into one output record per line.
    obs.flatMap(toJson(_))
  }

  def toJson(doc: ETLRecord) =
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        val json = new String(bytes, "UTF-8")
        Try {
          // linesIterator splits on LF or CRLF and strips the separator, so both Json Lines forms
          // decode; a blank line fails to decode and errors the stream.
          json.linesIterator.map { line =>
            parser.decode[Json](line) match {
              case Right(rec) => rec
              case Left(err) =>
                throw new ETLException(
                  s"Can't parse Line Delimited Json: $line: $err"
                )
            }
          }
        }.toEither match {
          case Left(ex) => Observable.raiseError(ex)
          case Right(recs) =>
            Observable.fromIterator(
              Task(recs.map(json => ETLRecord(json.noSpaces)))
            )
        }
      case None => Observable.now(doc)
    }
}
