/*
 * Decodes an uploaded UTF-8 JSON array of name/email/password items and rejects the whole upload
 * if any name is in existingNames. Otherwise it inserts one document per item with a single
 * insertMany. Decode, name-clash and insert failures are logged and returned as bad-request
 * responses.
 */
package ambience.identity

import ambience.identity.UploadHandler.Item
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.Gravity.{Status, _}
import com.alvator.identity.UserManagement.encrypt
import io.circe.generic.auto._
import io.circe.parser._
import monix.eval._
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class UploadHandler(module: SimpleIdentityModule) extends LoggingHelper2 {

  def handleUpload(user: User, bytes: Array[Byte], existingNames: Set[String]): Task[GravityResponse] = {
    val s = new String(bytes, UTF_8)
    decode[List[Item]](s) match {
      case Right(items) => {
        val usedAlready = items.filter(item => existingNames.contains(item.name))
        if (usedAlready.isEmpty) {
          // One clock reading is shared by every document, so all get the same lastPasswordChange.
          val now = BsonDateTime(module.clock.now)
          def toDocument(item: Item): Document = {
              // The id is created first because its hex string is passed to encrypt along with the
              // password.
              val oid = BsonObjectId()
            Document(
              "_id"                 -> oid,
              "name"                -> BsonString(item.name),
              "email"               -> BsonString(item.email),
              "password"            -> BsonString(encrypt(oid.getValue.toHexString, item.password)),
              "enabled"             -> BsonBoolean(true),
              "changePassword"      -> BsonBoolean(module.mandatoryChangePasswordOnAdd),
              "lastPasswordChange"  -> now,
            )
          }

          val newDocs = items.map(toDocument)

          // onErrorHandle covers only the insert, turning its error into a bad-request response.
          module.identitiesT.flatMap(cltn =>
            cltn.insertManyT(newDocs)
                .map(_ => GravityResponse(Status.OK))
                .onErrorHandle(ex => {
                  log.error(s"Add identities failed: $ex", ex)
                  BadRequestResponse("Add failed")
                })
          )
        } else {
          // Example: clashes "bob" and "al" give "al,bob" in both the log and the response.
          val used = usedAlready.map(_.name).sorted.mkString(",")
          log.error(s"Add identities failed. These names exist already: $used")
          BadRequestResponseT(s"Add failed. These names exist already: $used")
        }
      }
      // Covers malformed JSON and JSON not matching a list of Item, and nothing is inserted.
      case Left(err) =>
        log.error(s"Cannot decode uploaded file as a identitites list: $err")
        BadRequestResponseT("Decode identities failed")
    }
  }
}

object UploadHandler {

  /**
   * Circe's generic derivation matches the uploaded JSON fields to these names.
   */
  final case class Item(name: String, email: String, password: String)

}
