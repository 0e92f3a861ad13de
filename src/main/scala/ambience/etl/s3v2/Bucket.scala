/*
 * Describes the connection settings for an S3 bucket and loads them from the "SystemSettings"
 * codex collection. A record is looked up by name, deleted entries are filtered out, and the
 * document is converted field by field into a Bucket, with failures reported as an error
 * LogMessage.
 */
package ambience.etl.s3v2

import monix.eval.Task
import org.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch._
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter._
import ambience.etl.s3v2.S3Category._

case class Bucket(
  _id:                                String  = "",
  name:                               String  = "",
  region:                             String  = "",
  access:                             String  = "",
  secret:                             String  = "",
  bucket:                             String  = "",
  path:                               String  = "",
  roleArn:                            String  = "",
  roleSessionName:                    String  = "",
  stsServiceEndpoint:                 String  = "",
  enabled:                            Boolean = true) {

  /**
   * Plain string concatenation with no separator added, so path "data/" with "raw/" gives
   * "data/raw/", but "data" with "raw" gives "dataraw".
   */
  def withSubPath(sp: String):                Bucket =
    copy(path = path + sp)

  /**
   * For example, region "r1", bucket "b", path "p/" and extra "x.csv" give "r1 b/p/x.csv".
   */
  def info(extra: String):                    String =
    s"$region $bucket/$path$extra"
}

object Bucket {

  /* --- Data loading --- */

  def load(name: String): Task[Either[LogMessage, Bucket]] = {
    val withName = Eq("name", BsonString(name))
    // A record must match both BucketFilter and the requested name.
    val filter   = And(BucketFilter, withName)

    for {
      cltn      ← Elixir.get[CodexDB].getCodexCollection("SystemSettings")
      // Only the first surviving match is used if several records share the name.
      optRecord ← cltn.findOneO(filter).filterNot(isDeleted).firstOptionL
    } yield optRecord.flatMap(docToStructure)
      .toRight(LogMessage.Error(s"Can't load bucket $name"))
  }

  /* --- Utilities --- */

  def docToStructure(doc: Document): Option[Bucket] = for {
    // Every field must be present with exactly this BSON type; one missing or mistyped field makes
    // the whole result None, and load then reports it as "Can't load bucket".
    _id                ← doc.get[BsonString]("_id").map(_.getValue)
    name               ← doc.get[BsonString]("name").map(_.getValue)
    region             ← doc.get[BsonString]("region").map(_.getValue)
    access             ← doc.get[BsonString]("access").map(_.getValue)
    secret             ← doc.get[BsonString]("secret").map(_.getValue)
    bucket             ← doc.get[BsonString]("bucket").map(_.getValue)
    path               ← doc.get[BsonString]("path").map(_.getValue)
    roleArn            ← doc.get[BsonString]("roleArn").map(_.getValue)
    roleSessionName    ← doc.get[BsonString]("roleSessionName").map(_.getValue)
    stsServiceEndpoint ← doc.get[BsonString]("stsServiceEndpoint").map(_.getValue)
    enabled            ← doc.get[BsonBoolean]("enabled").map(_.getValue)
  } yield Bucket(_id, name, region, access, secret, bucket, path, roleArn,
    roleSessionName, stsServiceEndpoint, enabled)
}
