/*
 * Keeps report files as two halves: the bytes go to a binary store location named in
 * configuration, and a MongoDB document per report holds owner, access list, timestamp, filename,
 * length, mime type, store name and content id. Adding stores the bytes first and then inserts the
 * document. Reading and removing look up the document under an access filter, then reach the
 * binary store named in that document's store field. Each operation is a Task carrying either an
 * Error or a result, and its steps are sequenced in EitherTELM for-comprehensions.
 */
package ambience.reportportal

import ambience.api.BinaryStore.{Content, ContentId}
import ambience.api.ReportPortal._
import ambience.api.{BinaryStore, ReportPortal}
import ambience.arch._
import ambience.codex.URFilter
import ambience.framework.AccessList
import ambience.framework.Access
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.Error
import com.alvator.arch._
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object ReportPortalAPI extends ReportPortal with LoggingHelper2 {

  /**
   * Holds just what is needed to reach the stored bytes: the document id, the owner, the store
   * location name and the content id inside that store.
   */
  final case class Record(_id: String, owner: String, store: String, contentId: String)

  final case class RecordInfoWithContent(info: RecordInfo, content: Content)

  lazy val binaryStoreAPI: BinaryStore = Elixir.get[BinaryStore]

  /**
   * Every new record is written to this configured location. Reads use the store saved in each
   * document instead, so a record keeps pointing at the location it was written to.
   */
  lazy val locationId: BinaryStore.LocationId =
    BinaryStore.LocationId(Elixir.get[Config].getString("ambience.modules.report-portal.binary-store"))

// Operations

  def add(user: User, record: AddRecord): TELM[ContentId] = {

    for {
      bs   <- EitherTELM(getBinaryStoreLocation(locationId))
      cId  <- EitherTELM(bs.add(record.content).map(right))
      // The id handed back is the document's UUID, not the binary store's content id, and get,
      // remove and rename all expect this UUID.
      id   <- EitherTELM(addRecord(user, record, cId))
    } yield id

  }.value

  def list(user: User): Observable[RecordInfo] = {
    for {
      cltn       <- Observable.fromTask(Collections.ReportPortal)
      // Listing filters with URFilter, while get and remove use the owned-or-shared filter from
      // AccessLogic.
      userFilter <- Observable.fromTask(URFilter.getAccessFilter(user))

      doc        <- cltn.findO(userFilter)
      // A document missing any required field gives None, which becomes an empty Observable, so
      // such documents are skipped rather than failing the stream.
      id         <- Observable.fromIterable(buildRecordInfo(doc))
    } yield id
  }

  def get(user: User, id: ContentId): TELM[Content] = {

    for {
      rec        <- EitherTELM(getRecord(user, id))
      bs         <- EitherTELM(getBinaryStoreLocation(BinaryStore.LocationId(rec.store)))
      content    <- EitherTELM(bs.get(ContentId(rec.contentId)).map(orNotFound))

    } yield content
  }.value

  def getRecordWithContent(user: User, id: ContentId): TELM[RecordInfoWithContent] = {

    for {
      doc     <- EitherTELM(getDocument(user, id))

      // Both views come from the same document, and if any field either builder needs is absent
      // the result is a Left with that message.
      info    <- EitherTELM(Task(buildRecordInfo(doc).toRight(Error("Can't build recordInfo"))))
      rec     <- EitherTELM(Task(buildRecord(doc).toRight(Error("Can't build record"))))

      bs      <- EitherTELM(getBinaryStoreLocation(BinaryStore.LocationId(rec.store)))
      content <- EitherTELM(getContent(bs, info, rec))
    } yield RecordInfoWithContent(info, content)
  }.value

  def getContent(bs: BinaryStore.Location, info: RecordInfo, rec: Record): TELM[Content] = {

    // empty records are not stored, so only the metadata is returned
    if (info.length == 0)
      // No store call is made here. For example, filename "a.txt" with length 0 yields empty bytes
      // and metadata {"filename":"a.txt","length":0,"mimeType":...}.
      Task.now {

        val metadata = Json.obj(
          "filename" -> Json.fromString(info.filename),
          "length"   -> Json.fromLong(info.length),
          "mimeType" -> Json.fromString(info.mimeType.value)
        )

        right(Content(DataBytes.empty, metadata))
      }
    else
      bs.get(ContentId(rec.contentId)).map(orNotFound)

  }

  /**
   * The filter also matches on owner, so a user who only has shared access matches no document and
   * nothing changes. The update result is discarded and RUnit is returned either way.
   */
  def rename(user: User, id: ContentId, newName: String): TELMU = {
    val idFilter    = CodexFilter.Eq("_id", BsonString(id.value))
    val ownerFilter = CodexFilter.Eq("owner", BsonString(user.id))
    val filter      = CodexFilter.And(idFilter, ownerFilter)

    val update = CodexUpdate.Set("filename", BsonString(newName))

    for {
      cltn <- Collections.ReportPortal
      _    <- cltn.updateOneT(filter, update)
    } yield RUnit
  }

  def remove(user: User, id: ContentId): TELMU = {

    for {
      // getRecord applies the same owned-or-shared check as get.
      rec <- EitherTELM(getRecord(user, id))
      bs  <- EitherTELM(getBinaryStoreLocation(BinaryStore.LocationId(rec.store)))
      _   <- EitherTELM(bs.remove(ContentId(rec.contentId)).map(right))
      cltn <- EitherTELM(Collections.ReportPortal.map(right))
      // The bytes are removed before the document is deleted, which matches on the document id
      // held in the record.
      _   <- EitherTELM(cltn.deleteOneT(CodexFilter.Eq("_id", BsonString(rec._id))).map(right))
    } yield ()

  }.value

// internal

  def orNotFound[T](opt: Option[T]): ELM[T] = opt match {
    case Some(t) => Right(t)
    case None    => Left(Error("ContentId not found"))
  }

  def getBinaryStoreLocation(locId: BinaryStore.LocationId): TELM[BinaryStore.Location] = {

    binaryStoreAPI
      .location(locId)
      .map(_.toRight(Error(s"Location $locId not found")))

  }

  def addRecord(user: User, record: AddRecord, id: ContentId): TELM[ContentId] = {

    val task = for {
      cltn <- Collections.ReportPortal
      // The UUID is generated inside the Task, so each run of the Task makes a fresh id.
      uuid <- Task(java.util.UUID.randomUUID.toString)
      _    <- cltn.insertOneT(
        Document(
          "_id"       -> BsonString(uuid),
          "owner"     -> BsonString(user.id),
          "access"    -> BsonDocument("list" -> BsonArray.fromIterable(Nil)),
          "ts"        -> BsonDateTime(System.currentTimeMillis),
          "filename"  -> BsonString(record.filename),
          "length"    -> org.mongodb.scala.bson.BsonInt64(record.length),
          "mimeType"  -> BsonString(record.mimeType.value),
          "store"     -> BsonString(locationId.value),
          "contentId" -> BsonString(id.value)
        )
      )
    } yield uuid

    task.map(c => right[ContentId](ContentId(c)))
  }

  def getRecord(user: User, id: ContentId): TELM[Record] = {
    getDocument(user, id).map {
      case Right(doc) => buildRecord(doc).toRight(Error("Can't build record"))
      case Left(msg)  => Left(msg)
    }
  }

  def getDocument(user: User, id: ContentId): TELM[Document] = {

    val idFilter     = CodexFilter.Eq("_id", BsonString(id.value))
    val accessFilter = CodexFilter.Or(AccessLogic.ownedFilter(user), AccessLogic.sharedFilter(user))

    for {
      cltn     <- Collections.ReportPortal
      // If no document matches both the id and the access filter, the result is Left "ReportPortal
      // Content not found".
      optDoc   <- cltn.findOneO(CodexFilter.And(idFilter, accessFilter)).firstOptionL

    } yield optDoc.toRight(Error("ReportPortal Content not found"))
  }

  def buildRecord(doc: Document): Option[Record] =
    for {
      // All four fields must be BSON strings. A field that is absent or of another type makes the
      // whole result None.
      _id       <- doc.get[BsonString]("_id").map(_.getValue)
      owner     <- doc.get[BsonString]("owner").map(_.getValue)
      store     <- doc.get[BsonString]("store").map(_.getValue)
      contentId <- doc.get[BsonString]("contentId").map(_.getValue)
    } yield Record(_id, owner, store, contentId)

  def buildRecordInfo(doc: Document): Option[RecordInfo] =
    for {
      owner         <- doc.get[BsonString]("owner").map(_.getValue)
      // Wrapped in Some, so reading the access list never causes a None by itself.
      accessList    <- Some(Access.read(doc))
      ts            <- doc.get[BsonDateTime]("ts").map(_.getValue)
      filename      <- doc.get[BsonString]("filename").map(_.getValue)
      // This must be a BsonInt64, which is the type addRecord writes.
      length        <- doc.get[org.mongodb.scala.bson.BsonInt64]("length").map(_.getValue)
      mimeType      <- doc.get[BsonString]("mimeType").map(_.getValue)
      // The id exposed to callers is the document _id, not the contentId field.
      cid           <- doc.get[BsonString]("_id").map(bs => BinaryStore.ContentId(bs.getValue))
    } yield RecordInfo(owner, accessList, ts, filename, length, MimeType(mimeType), cid)

  def setAccessList(user: User, id: ContentId, accessList: AccessList): TELMU = {

    val idFilter = CodexFilter.Eq("_id", BsonString(id.value))
    val update = Access.update(accessList)

    for {
      cltn       <- Collections.ReportPortal
      // The match is limited to the id and whatever URFilter allows for this user, and the update
      // result is discarded.
      userFilter <- URFilter.getAccessFilter(user)
      _          <- cltn.updateOneT(CodexFilter.And(idFilter, userFilter), update)
    } yield RUnit
  }

}
