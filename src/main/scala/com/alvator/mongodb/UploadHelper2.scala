/*
 * Prepares an upload under a given name by finding an existing document with that name. If the
 * uploading user owns it, the document is deleted. If someone else owns it, an error message is
 * returned instead. findDocument supplies the id and owner that handleDeleteBeforeUpload compares
 * against user.id.
 */
package com.alvator.mongodb

import ambience.framework.UUIDDocumentManager2
import com.alvator.arch.{LogMessage, LoggingHelper2}
import ambience.module.UserDB.User

import monix.eval.Task

import org.mongodb.scala.bson.BsonString

import org.mongodb.scala.model.{Filters, Projections}

object UploadHelper2 extends LoggingHelper2 {

  case class KeyData(_id: String, owner: String)

  def handleDeleteBeforeUpload(
    docManager: UUIDDocumentManager2, user: User, name: String
  ): Task[LogMessage] =
    for {

      optKeyData <- findDocument(docManager, name)

      logMsg <- optKeyData match {
        case Some(keyData) if keyData.owner == user.id =>
          for {
            // The delete result is discarded, and success yields no message.
            _ <- docManager.delete(user, keyData._id)
          } yield LogMessage.None

        case None =>
          Task.now(LogMessage.None)

        // This case covers a document owned by another user, which is left in place.
        case _ =>
          Task.now(LogMessage.Error("Can't overwrite - not the Owner"))
      }

    } yield logMsg

  def findDocument(docManager: UUIDDocumentManager2, name: String): Task[Option[KeyData]] = {

    // The projection fetches only the two fields KeyData needs and reaches findO implicitly.
    implicit val options = FindOptions(projection = Some(Projections.include("_id", "owner")))

    // Only the first matching document is considered.
    docManager.cltn.findO(Filters.eq("name", BsonString(name)))
      .firstOptionL
      .map(_.flatMap(doc =>
        for {
          // If _id or owner is missing or not a string, the result is None, which the caller
          // treats as no existing document.
          _id <- doc.get[BsonString]("_id").map(_.getValue)
          owner <- doc.get[BsonString]("owner").map(_.getValue)
        } yield KeyData(_id, owner)
      ))
  }
}
