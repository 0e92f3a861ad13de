/*
 * Reports, for each configured collection, how many documents it holds, a SHA-256 checksum over
 * their extended JSON and the latest lastModified value, with an "ALL" summary row placed first.
 * getArtifacts reads the collections in sorted name order, buildArtifactInfo turns each one's
 * documents into a row, and summarise hashes those rows' checksums in turn to make the summary.
 */
package ambience.sysinfo

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexDB, CodexFilter as CF, CodexFindOptions as CFO}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.bson.{BsonDateTime, BsonInt64}
import org.mongodb.scala.bson.collection.Document

import scala.jdk.CollectionConverters.*

class ArtifactLogic(module: SysInfoModule):
  import module.*

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  val JSW: JsonWriterSettings = JsonWriterSettings.builder.outputMode(JsonMode.EXTENDED).indent(true).build
  val Collections: List[String] =
    // Sorted, so the row order and the summary checksum do not depend on the order of names in the
    // config.
    projectConfig.config.getStringList("ambience.modules.sysinfo.artifact-collections").asScala.sorted.toList

  def getArtifacts(): Task[ArtifactResponse] =
    // Sorting by _id fixes the document order, so unchanged data gives the same checksum on every
    // call.
    val options = CFO.sorts(CFO.Ascending("_id"))
    val all: Observable[ArtifactInfo] =
      for
        c <- Observable.fromIterable(Collections)
        cltn <- Observable.fromTask(codexDB.getCodexCollection(c))
        docs <- Observable.fromTask(cltn.findO(query(c), options).toListL)
        ai <- Observable.now(buildArtifactInfo(c, docs))
      yield
        ai

    for
      list <- all.toListL
    yield
      val summary = summarise(list)
      // The summary goes at the head; summarise only ever sees the per-collection rows.
      ArtifactResponse(now, summary :: list)
  end getArtifacts

  def buildArtifactInfo(c: String, docs: List[Document]): ArtifactInfo =
    val allJson = docs.map(buildJson)
    // A collection with no usable lastModified values reports 0.
    val lastModified = docs.flatMap(getLastModified).maxOption.getOrElse(0L)
    val sha = Checksum.instance
    // The documents are hashed as one continuous byte stream: documents A and B hash exactly like
    // A's JSON followed directly by B's.
    allJson foreach (json => sha.update(json.getBytes("UTF-8")))
    ArtifactInfo(c, allJson.length, Checksum.encodeHexString(sha.digest), lastModified)
  end buildArtifactInfo

  def getLastModified(doc: Document): Option[Long] =
    // Only Int64 and date values count; a lastModified stored as any other BSON type is ignored.
    doc.get[org.bson.BsonValue]("lastModified") match
      case Some(v: BsonInt64) => Some(v.getValue)
      case Some(dt: BsonDateTime) => Some(dt.getValue)
      case _ => None
  end getLastModified

  // The Repository collection is taken whole; other collections only count documents that have a name
  def query(cltnName: String): CF = if cltnName == "Repository" then CF.All else CF.Exists("name")

  def buildJson(doc: Document): String = doc.toJson(JSW)

  /**
   * Counts 3 and 5 give a total of 8; an empty list gives a count of 0, a lastModified of 0 and
   * the hash of empty input.
   */
  def summarise(list: List[ArtifactInfo]): ArtifactInfo =
    val sha = Checksum.instance
    list.foreach(ai => sha.update(ai.checksum.getBytes("UTF-8")))
    val lastModified = list.map(_.lastModified).maxOption.getOrElse(0L)
    ArtifactInfo("ALL", list.map(_.count).sum, Checksum.encodeHexString(sha.digest), lastModified)
  end summarise

end ArtifactLogic
