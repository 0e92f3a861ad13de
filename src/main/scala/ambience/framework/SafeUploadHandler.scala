/*
 * Handles uploaded JSON files, sent alone or inside a zip, and stores each one as a document in a
 * collection supplied by a subclass. A request moves from postUpload or postUploadZip to
 * handleUpload, which parses the bytes and validates the content through isValidContent. It then
 * goes to handleRequest, which queries for stored documents sharing the upload's id or name and
 * picks an insert, replace or re-id action in conflictResolution. Subclasses provide cltnT and
 * isValidContent and may override interceptStore and audit. Each Result becomes a text response
 * for one file, or a JSON array for a zip.
 */
package ambience
package framework

import java.io._
import java.util.UUID
import java.util.zip._

import com.alvator.arch.DataBytes._
import com.alvator.codex._

import io.circe._
import io.circe.parser._
import monix.eval._
import monix.reactive._
import org.bson._
import org.mongodb.scala.bson._

import com.alvator.api._
import com.alvator.arch._
import com.alvator.gravity._

import ambience.module.UserDB

import LogMessage._
import LogMessage.Error
import org.mongodb.scala.bson.{BsonString, BsonValue, Document}

/**
  * Collects Gravity handler methods for processing uploads.
  * This implementation contains logic to ensure that names and IDs are unique, or are unique for the given owner
  */
abstract class SafeUploadHandler extends LoggingHelperT {
  import SafeUploadHandler._

  /**
   * Evaluated afresh by each database step (buildConflictInfo, replace, replaceDeleted, insert,
   * deleteName) instead of being held in a field here.
   */
  def cltnT: Task[CodexCollection]
  /**
   * Left stops the upload and returns that task's result as is; Right supplies the id and name
   * read from the content.
   */
  def isValidContent(json:Json): Either[Task[Result], ExtractedInfo]

  def postUpload(user:UserDB.User): Gravity.Handler =
    request =>
      // A missing 'name' parameter gives a bad request before the file is read. Overwrite is on
      // only for the exact string "true", so "TRUE" or "1" count as false.
      request.formParameter("name").map { name => {
        val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"

        for {
          _ <- log.infoT(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
          response <- request.formItems.get("file") match {
            case Some(Gravity.FileUploadItem(_, _, _, FullDataBytes(bytes), _)) =>
              // The form name is passed as Some, so it replaces the name extracted from the
              // content.
              handleUpload(user, bytes, Some(name), overwrite).map(buildResponse)
            case _ =>
              Gravity.BadRequestResponseT("Can't read file")
          }
        } yield response
      }}.getOrElse(Gravity.BadRequestResponseT("Missing form item 'name'"))

  def postUploadZip(user:UserDB.User): Gravity.Handler =
    request => {
      val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
      for {
        _ <- log.infoT(s"upload-zip by ${user.name} parameters: overwrite=$overwrite")
        response <- request.formItems.get("file") match {
          case Some(Gravity.FileUploadItem(_, _, _, FullDataBytes(bytes), _)) =>
            handleUploadZip(user, bytes, overwrite).map(buildZipResponse)
          case _ =>
            Gravity.BadRequestResponseT("Can't read file")
        }
      } yield response
    }

  def handleUpload(
    user: UserDB.User, bytes:Array[Byte], optName:Option[String], overwrite:Boolean
  ): Task[Result] =
    parse(new String(bytes, Gravity.UTF_8)) match {
      case Left(err) =>
        parsingFailed(err)
      case Right(json) =>
        handleUpload(user, json, optName, overwrite)
    }

  def handleUpload(
    user: UserDB.User, json:Json, optName:Option[String], overwrite:Boolean
  ): Task[Result] =
    isValidContent(json) match {
      case Right(ExtractedInfo(id, name)) =>
        if (optName.isEmpty && name.isEmpty)
          Task.now(Result("", Error("Empty name not allowed")))
        else
          handleRequest(Request(user, json, id, optName.getOrElse(name), overwrite))
      case Left(result) =>
        result
    }

  def handleUploadZip(
    user: UserDB.User, bytes:Array[Byte], overwrite:Boolean
  ): Task[List[Result]] =
    // Each entry becomes a separate upload with no name override, so every file keeps the name
    // found in its own content.
    Observable
      .fromIterable(unzip(bytes))
      .flatMap(b => Observable.fromTask(handleUpload(user, b, scala.None, overwrite)))
      .toListL

  // decoding steps

  def parsingFailed(err:ParsingFailure): Task[Result] =
    // Failures before a name is known are reported with an empty file name.
    log.errorT(s"Cannot parse uploaded file as json: $err").map { _ =>
      Result("", Error("Parsing json failed"))
    }

  def decodingFailed(fileType:String)(err:DecodingFailure): Task[Result] =
    log.errorT(s"Cannot decode json as $fileType: $err").map { _ =>
      Result("", Error(s"Decoding $fileType failed"))
    }

  // conflict handlers

  def handleRequest(request:Request): Task[Result] =
    // The conflict query runs before any write, and audit runs after every outcome, including
    // rejected ones.
    for {
      conflictInfo <- buildConflictInfo(request)
      result <- conflictResolution(conflictInfo)
      _ <- audit(request, result)
    } yield result

  def audit(request:Request, result:Result): Task[Unit] =
    // Does nothing by default; a subclass can override it to call the companion audit with its
    // component.
    Task.unit

  def buildConflictInfo(request:Request): Task[ConflictInfo] = {
    import CodexFilter._

    // Matches on either key regardless of owner, and the projection keeps only _id, name and owner
    // for each hit.
    val filter = Or(Eq("_id", request.id), Eq("name", BsonString(request.name)))

    for {
      cltn <- cltnT      // collection to upload to
      docs <- cltn.findO(filter, KeepIdNameAndOwner).toListL
    } yield {
      val conflicts = docs.map { doc =>
        val name =
          // A document without a name yields None, which conflictResolution treats as a deleted
          // record.
          doc.get[BsonString]("name")
            .map(_.getValue)
        // A missing owner becomes "", which isOwner accepts for any user.
        val owner = doc.get[BsonString]("owner").map(_.getValue).getOrElse("")

        IdNameOwner(doc[BsonValue]("_id"), name, owner)
      }

      ConflictInfo(request, conflicts)
    }
  }

  /**
   * Example for an upload with id X and name "a": stored {X,"a"} leads to replace; only {X,"b"}
   * leads to insert under a new id; only {Y,"a"} deletes Y's document and inserts under X; {X,"b"}
   * plus {Y,"a"} deletes Y's document and inserts under a new id.
   */
  def conflictResolution(conflictInfo:ConflictInfo): Task[Result] =
    (conflictInfo.optMatchingId, conflictInfo.optMatchingName) match {
      case (scala.None, scala.None) => newAddition(conflictInfo.request)
      case (Some(a), scala.None) =>
        // An id whose document has no name is reused in place without any ownership check.
        if (a.name.isEmpty)
          replaceDeleted(conflictInfo.request)
        else
          idExistsWithDifferentName(conflictInfo.request)

      case (Some(a), Some(b)) =>
        // Equality covers id, name and owner, so this holds only when one document matched both
        // keys.
        if (a == b)
          replace(b, conflictInfo.request)
        else
          idAndNameExistIndependently(b, conflictInfo.request)

      case (scala.None, Some(b)) => nameExistsWithDifferentId(b, conflictInfo.request)
    }

  def newAddition(request:Request): Task[Result] =
    for {
      _        <- log.infoT(s"action = newAddition")
      optId    <- insert(request.newDocument)
      result   =  Result(request.name, Info("Upload added successfully"), optId)
    } yield result

  def replace(nameMatch:IdNameOwner, request:Request): Task[Result] =
    checkConstraints(nameMatch, request) {
      // The replacement keeps the request id, so the document stays addressable under the same
      // _id.
      val filter = CodexFilter.Eq("_id", request.id)
      for {
        _        <- log.infoT(s"action = replace")
        cltn     <- cltnT
        _        <- cltn.replaceOneT(filter, interceptStore(request.newDocument))
        result   =  Result(request.name, Info("Upload replaced successfully"), Some(request.id))
      } yield result
    }

  def replaceDeleted(request:Request): Task[Result] = {
    val filter = CodexFilter.Eq("_id", request.id)
    for {
      _        <- log.infoT(s"action = replaceDeleted")
      cltn     <- cltnT
      _        <- cltn.replaceOneT(filter, interceptStore(request.newDocument))
      result   =  Result(request.name, Info("Upload added successfully"), Some(request.id))
    } yield result
  }

  /**
   * Applied to every document written by insert, replace and replaceDeleted.
   */
  def interceptStore(doc:Document) : Document = doc

  def idAndNameExistIndependently(nameMatch:IdNameOwner, request:Request): Task[Result] =
    checkConstraints(nameMatch, request) {
      // Created inside the by-name block, so no id is generated when checkConstraints rejects the
      // request.
      val newId = generateNewId()
      for {
        _        <- log.infoT(s"action = idAndNameExistIndependently changing to id $newId")
        // The name holder is removed first so the name stays unique; the document holding the
        // requested id is left untouched.
        _        <- deleteName(request.name)
        optId    <- insert(request.newDocument.updated("_id" -> newId))
        result   =  Result(request.name, Info("Upload replaced with new id"), optId)
      } yield result
    }

  def idExistsWithDifferentName(request:Request): Task[Result] = {
    // No ownership check here, because no stored document holds the name and the document with
    // this id is not modified.
    val newId = generateNewId()
    for {
      _        <- log.infoT(s"action = idExistsWithDifferentName changing to id $newId")
      optId    <- insert(request.newDocument.updated("_id" -> newId))
      result   =  Result(request.name, Info("Upload added with new id"), optId)
     } yield result
  }

  def nameExistsWithDifferentId(nameMatch:IdNameOwner, request:Request): Task[Result] =
    checkConstraints(nameMatch, request) {
      for {
        _        <- log.infoT("action = nameExistsWithDifferentId")
        _        <- deleteName(request.name)
        optId    <- insert(request.newDocument)
        result   =  Result(request.name, Info("Upload replaced successfully"), optId)
      } yield result
    }

  /**
   * fn is by-name, so its writes happen only when both flags allow them. A non-owner is rejected
   * whatever overwrite says; an owner without overwrite gets the "tick Overwrite" error.
   */
  def checkConstraints(nameMatch:IdNameOwner, request:Request)(fn: => Task[Result]):Task[Result] =
    (request.overwrite, isOwner(nameMatch, request.user.id)) match {
      case (false, true ) =>
        Task.now(Result(request.name, Error("Name already used (tick Overwrite to replace)")))
      case (     _, false) =>
        Task.now(Result(request.name, Error("Name owned by someone else")))
      case (true,   true ) =>
        fn
    }

  // database steps

  def isOwner(nameMatch:IdNameOwner, userId:String): Boolean =
    // An empty owner means the stored document is unowned and counts as owned by anyone.
    nameMatch.owner.isEmpty || nameMatch.owner == userId

  def insert(doc:Document): Task[Option[BsonValue]] =
    for {
      cltn <- cltnT
      ret  <- cltn.insertOneT(interceptStore(doc))
    } yield
      // None when the driver reports no inserted id.
      ret.insertedId

  def deleteName(name:String): Task[Unit] =
    for {
      cltn <- cltnT
      // Removes only one document with this name, even if more match.
      _    <- cltn.deleteOneT(CodexFilter.Eq("name", BsonString(name)))
    } yield
      ()

  /**
   * New ids are random UUID strings, not ObjectIds.
   */
  def generateNewId(): BsonValue = BsonString(UUID.randomUUID().toString)
}

object SafeUploadHandler {
  val KeepIdNameAndOwner = CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name", "owner"))

  final case class ExtractedInfo(_id:BsonValue, name:String)

  final case class Request(
    user: UserDB.User, incomingJson:Json, id:BsonValue, name:String, overwrite:Boolean
  ) {
    /**
     * Built at most once per Request. circe's add replaces existing keys, so the stored owner and
     * name always come from the uploader and the chosen name, and a non-object JSON value passes
     * through mapObject unchanged.
     */
    lazy val newDocument:Document = {
      val recordJson =
        incomingJson.mapObject {
          _.add("owner", Json.fromString(user.id))
            .add("name", Json.fromString(name))
        }

      // The BSON document is parsed from the compact JSON text.
      Document(recordJson.noSpaces)
    }
  }

  final case class ConflictInfo(request:Request, conflicts:List[IdNameOwner]) {
    lazy val optMatchingId: Option[IdNameOwner] =
      // Only the first matching conflict is used if several share the id.
      conflicts.find(_.id == request.id)

    lazy val optMatchingName: Option[IdNameOwner] =
      // Conflicts without a name never match here.
      conflicts.find(_.name.contains(request.name))
  }

  final case class IdNameOwner(id:BsonValue, name:Option[String], owner:String)

  final case class Result(name:String, msg:LogMessage, optInsertedId:Option[BsonValue] = scala.None)

  def unzip(bytes:Array[Byte]) = buildZipEntries(new ZipInputStream(new ByteArrayInputStream(bytes)))

  def buildZipEntries(zip:ZipInputStream): List[Array[Byte]] =
    // Recursion follows the stream order of the archive, skips directory entries, and ends when
    // getNextEntry returns null.
    Option(zip.getNextEntry) match {
      case Some(entry) =>
        if (entry.isDirectory)
          buildZipEntries(zip)
        else
          zip.contents() :: buildZipEntries(zip)

      case scala.None =>
        Nil
    }

  /**
   * Success messages give a text response; any other message becomes a bad request with the
   * message text.
   */
  def buildResponse(result:Result): GravityResponse =
    result.msg match {
      case LogMessage.None    => GravityResponse.text("Upload completed")
      case Info(msg)          => GravityResponse.text(msg)
      case _                  => Gravity.BadRequestResponse(result.msg.msg)
    }

  def buildZipResponse(result:List[Result]): GravityResponse =
    GravityResponse.json(Json.fromValues(result.map(buildResultJson)))

  /**
   * Each element reports the file name, the message and an error flag that is false only for the
   * success cases.
   */
  def buildResultJson(result:Result): Json = {
    val msg =
      result.msg match {
        case None => "Upload completed"
        case m    => m.msg
      }

    val error =
      result.msg match {
        case None       => false
        case Info(_)    => false
        case _          => true
      }

    Json.obj(
      "file" -> Json.fromString(result.name),
      "msg" -> Json.fromString(msg),
      "error" -> Json.fromBoolean(error)
    )
  }

  /**
   * Deferred inside Task, so the appender is looked up and called only when the task runs. The
   * inserted id is rendered as a string value, an ObjectId as hex, any other BSON value with
   * String.valueOf, and a missing id as "".
   */
  def audit(component:AuditAPI.Component, request:Request, result:Result): Task[Unit] =
    Task {
        val msg = {
          val action =
            AuditAPI.Action(
              isSuccess(result.msg),
              result.optInsertedId match {
                case Some(v: BsonString) => v.getValue
                case Some(v: BsonObjectId) => v.getValue.toHexString
                case Some(v) => String.valueOf(v)
                case scala.None => ""
              },
              "Uploaded",
              Some(request.name)
            )

          AuditAPI.AuditMessage(request.user.name, component, action)
        }

        Elixir.get[AuditAPI.AuditAppender].append(msg)
      }

  /**
   * Same success rule as buildResponse: an empty message or Info counts as success.
   */
  def isSuccess(msg:LogMessage): Boolean = msg match {
    case LogMessage.None => true
    case Info(_) => true
    case _ => false
  }
}
