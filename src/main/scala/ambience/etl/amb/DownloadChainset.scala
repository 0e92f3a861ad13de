package ambience.etl.amb

import ambience.etl.Builder.Context
import ambience.etl._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.{Error, Info}
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.BsonString

/**
 * The counterpart of UploadChainSet: each record's `name` names a chain set the user may read; the record gets its
 * .json download as `bytes` (what UploadChainSet reads) and `filename`.
 */
object DownloadChainset extends Builder {

  val stepType = ETLStepType("amb.DownloadChainset")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    if (cxt.user.privileges.contains("mod-etl")) Right(from => run(cxt)(from))
    else Left(BuildError("User does not have mod-etl privileges"))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val manager = Elixir.get[ChainSetManager]
    from.mapEval { doc =>
      val name = doc.get[BsonString]("name").map(_.getValue).getOrElse("")
      manager.get(cxt.user).map(_.asArray.toList.flatten.find(_.hcursor.get[String]("name").contains(name))).flatMap {
        case Some(json) =>
          cxt.logT(Info(s"Chainset $name downloaded")).as(doc.updated(
            "bytes" -> new BsonBinary(json.spaces2.getBytes("UTF-8")), "filename" -> BsonString(name + manager.extension)))
        case None =>
          cxt.logT(Error(s"Chainset $name not found")).as(doc)
      }
    }
  }
}
