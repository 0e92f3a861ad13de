/*
 * Clears the way for an upload by deleting an existing document of the same name, but only when
 * the uploading user owns it. findDocument fetches the first match's _id and owner, and
 * handleDeleteBeforeUpload then deletes it, returns an error message, or does nothing.
 */
package ambience
package codex

import com.alvator.codex.CodexFilter._
import com.alvator.arch.{ LoggingHelper2, LogMessage }
import com.alvator.codex.CodexFindOptions

import monix.eval.Task

import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import module.UserDB.User

object UploadHelper extends LoggingHelper2 {

  final case class KeyData(_id: String, owner: String)

  def findDocument(docManager:  UUIDDocumentManager, name: String): Task[Option[KeyData]] = {
    // Only the two fields KeyData needs are fetched.
    val options = CodexFindOptions(Some(CodexFindOptions.Retain(Seq("_id", "owner")*)))
    val tOptDoc: Task[Option[Document]] = for {
      cltn   <- docManager.cltnT
      optDoc <- cltn.findO(Eq("name", BsonString(name)), options).firstOptionL
    } yield optDoc
    
    tOptDoc map { optDoc =>
      for {
        doc   <- optDoc
        // A missing or non-string _id or owner yields None, so such a document counts as absent
        // and is never deleted.
        _id   <- doc.get[BsonString]("_id").map(_.getValue)
        owner <- doc.get[BsonString]("owner").map(_.getValue)
      } yield KeyData(_id, owner)
    }
  }
  
  def handleDeleteBeforeUpload(
    docManager: UUIDDocumentManager, user: User, name: String
  ): Task[LogMessage] = {
    findDocument(docManager, name) flatMap { optKeyData =>
      optKeyData match {
        case Some(keyData) => {
          // only the owner may replace an existing document
          if (keyData.owner == user.id) { 
            docManager.delete(user, keyData._id) map { _ => LogMessage.None }
          } else Task.now(LogMessage.Error("Can't overwrite - not the Owner"))
        }
        // No match means nothing to delete, so no message is returned.
        case None => Task.now(LogMessage.None)
      }
    }
  }
}
