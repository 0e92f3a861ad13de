package ambience
package sysinfo

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFindOptions as CFO
import com.alvator.mongodb.BsonUtils
import com.typesafe.config.Config
import io.circe.parser.decode
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString

/**
 * The servers of the cluster, as each wrote its entry (SystemInfo) to the collection "SystemInfo", and where they
 * differ from this one. This server's entry is written when the module starts and again before each listing.
 */
class ClusterInfo(module: SysInfoModule) extends LoggingHelper2 {

  module.systemInfo.saveT.onErrorHandle(ex => log.error(s"Can't write the system info: $ex")).runAsyncAndForget(Scheduler.global)

  def getSystems: Task[List[JsonResponse]] = for {
    _    <- module.systemInfo.saveT
    cltn <- Elixir.get[CodexDB].getCodexCollection(module.systemInfo.Collection)
    docs <- cltn.findO(CFO.sorts(CFO.Ascending("_id"))).toListL
  } yield docs.flatMap { doc =>
    decode[JsonResponse](BsonUtils.toJson(doc)) match {
      case Right(info) => Some(info)
      case Left(err) =>
        log.warn(s"Unreadable system info ${doc.get("_id")}: $err")
        None
    }
  }

  /** The other servers' differences from this one: version, release, product jars and libraries. */
  def getSystemIssues: Task[IssueResponse] = getSystems.map { systems =>
    val ids = systems.map(_._id)
    val issues = systems.find(_._id == ClusterInfo.SystemId.getValue).toList.flatMap { self =>
      def differs(what: String, get: JsonResponse => String) =
        systems.filter(s => get(s) != get(self)).map(s => s"${s._id}: $what ${get(s)} differs from ${self._id} (${get(self)})")
      differs("version", _.version) ++ differs("release", _.release) ++
        differs("product jars", _.elxFingerprint) ++ differs("libraries", _.fingerprint)
    }
    IssueResponse(ids, issues)
  }
}

object ClusterInfo {
  lazy val SystemId: BsonString = BsonString(Elixir.get[Config].getString("ambience.systemId"))
}
