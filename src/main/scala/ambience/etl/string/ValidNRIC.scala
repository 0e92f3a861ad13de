/*
 * Checks whether a string field of each streamed record passes a check-letter test and writes the
 * Boolean result into another field. The step's settings (input field and output field) are edited
 * through a two-item panel, saved as JSON on the step, and decoded again in build, which binds
 * them into the stream transform run. isValidNRIC picks a Prefix from the first character and
 * compares the last character with a letter chosen from that prefix's table.
 */
package ambience.etl.string

import cats.implicits._
import ambience.bson.BsonETL
import ambience.etl.{BuildError, Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object ValidNRIC extends PanelBuilder {

  case class Info(field: String = "", output: String = "")

  val stepType : ETLStepType = ETLStepType("string.ValidNRIC")

  override def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ) : Task[Panel] = {
    // Missing or undecodable step JSON falls back to an empty Info, so the panel still renders
    // with blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field  = PanelItem.text("field","NRIC/FIN Field",info.field)
    val output = PanelItem.text("output","Output",info.output)
    Task(Panel(List(field,output)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ) : Task[Either[String,ETLStep]] = {
    Task {
      // A decoding failure becomes Left with the circe message; on success the step's JSON is
      // replaced by the re-encoded Info.
      results.as[Info].
        bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  sealed trait Prefix {
    def codes : String
    def weights : List[Int]
    def add : Int
  }
  object Prefix {
    object S extends Prefix {
      val codes = "JZIHGFEDCBA"
      val weights = List(2,7,6,5,4,3,2)
      val add = 0
    }
    object T extends Prefix {
      val codes = "JZIHGFEDCBA"
      val weights = List(2,7,6,5,4,3,2)
      val add = 4
    }
    object F extends Prefix {
      val codes = "XWUTRQPNMLK"
      val weights = List(2,7,6,5,4,3,2)
      val add = 0
    }
    object G extends Prefix {
      val codes = "XWUTRQPNMLK"
      val weights = List(2,7,6,5,4,3,2)
      val add = 4
    }
    def lookup(s: String) : Option[Prefix] = {
      s.lift(0) match {
        case Some('S') => Some(S)
        case Some('T') => Some(T)
        case Some('F') => Some(F)
        case Some('G') => Some(G)
        case _ => None
      }
    }
  }

  def isValidNRIC(s: String) : Boolean = {
    // The length check comes first so substring(1,8) and charAt(8) cannot go out of range.
    if (s.length != 9) false
    else {
      Prefix.lookup(s) match {
        case None => false
        case Some(prefix) => {
          val body = s.substring(1,8)
          // Only digits are accepted, so subtracting '0' below yields 0 to 9.
          if (!body.forall(Character.isDigit(_))) false
          else {
            // weighted digit sum plus the prefix offset selects the check letter
            val total = body.zip(prefix.weights).foldLeft(0){
              case (a,t) => a + ((t._1 - '0') * t._2)
            } + prefix.add
            // For S1234567D: 1·2+2·7+3·6+4·5+5·4+6·3+7·2 = 106, plus 0 is 106, and 106 % 11 = 7
            // selects 'D', so it is valid; with prefix T the extra 4 gives 110 % 11 = 0, selecting
            // 'J'.
            val testIdx = total % 11
            prefix.codes(testIdx) == s.charAt(8)
          }
        }
      }
    }
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) : Observable[ETLRecord] = {
    // If no usable output name is produced, the result is written under the input field name.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    from.mapEval { doc =>
      StringCategory.getString(cxt,info.field){ (d,s) =>
        Task.now(BsonETL.put(d,outField,BsonBoolean(isValidNRIC(s))))
      }(doc)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep) : Either[BuildError, BsonFlow] = {
    // A decoding error is turned into a BuildError; otherwise run is partially applied to give the
    // flow.
    step.json.as[Info].
      bimap(err => error(step,err), info => run(cxt)(info) _)
  }
}
