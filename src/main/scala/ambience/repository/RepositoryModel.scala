/*
 * Defines the JSON models of a repository browser: items that are files or folders, tree nodes
 * that pair a current item with its folder or children, and actions with their results. Encoders
 * for the sealed traits pick the concrete subtype, and decoders try each subtype in turn. The
 * companion apply methods turn JSON into values and give None or a default value instead of
 * failing.
 */
package ambience.repository

import ambience.panel.Panel
import cats.syntax.functor.*
import io.circe.*
import io.circe.generic.auto.*
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.syntax.*

import scala.util.{Failure, Success, Try}

object RepositoryModel:

  implicit val rItemEncoder: Encoder[RItem] = Encoder.instance {
    case f: RFile => f.asJson
    case f: RFolder => f.asJson
  }
  // Each subtype decoder is tried in order; the first that succeeds wins
  implicit val rItemDecoder: Decoder[RItem] =
    // RFile must come first: an RFile object also has RFolder's path and tags, so a folder-first
    // order would decode every file as a folder.
    List[Decoder[RItem]](
      Decoder[RFile].widen,
      Decoder[RFolder].widen
    ).reduceLeft(_ or _)

  implicit val treeNodeEncoder: Encoder[TreeNode] = Encoder.instance {
    case f: FileTreeNode => f.asJson
    case f: FolderTreeNode => f.asJson
  }
  implicit val treeNodeDecoder: Decoder[TreeNode] =
    List[Decoder[TreeNode]](
      Decoder[FileTreeNode].widen,
      Decoder[FolderTreeNode].widen
    ).reduceLeft(_ or _)

  object RItem:
    def apply(json: Json): Option[RItem] = json.as[RItem].toOption

  sealed trait RItem:
    def path: String

    def json: Json

  final case class RFile(path: String, tags: String, length: Long, lastModified: Long) extends RItem:
    def json: Json = this.asJson

  final case class RFolder(path: String, tags: String) extends RItem:
    def json: Json = this.asJson

  object TreeNode:
    def apply(json: Json): Option[TreeNode] = json.as[TreeNode].toOption

  sealed trait TreeNode:
    def current: RItem

    def json: Json

  final case class FolderTreeNode(current: RFolder, children: List[RItem]) extends TreeNode:
    def json: Json = this.asJson

  final case class FileTreeNode(folder: FolderTreeNode, current: RFile) extends TreeNode:
    def json: Json = this.asJson

  object Actions:
    implicit val encoder: Encoder[Actions] = deriveEncoder[Actions]
    implicit val decoder: Decoder[Actions] = deriveDecoder[Actions]

    /**
     * Any decoding failure gives a read-only empty list rather than an error.
     */
    def apply(json: Json): Actions = json.as[Actions].toOption.getOrElse(Actions(false, Nil))

  final case class Actions(canWrite: Boolean, list: List[Action]):
    def json = Json.obj(
      "canWrite" -> Json.fromBoolean(canWrite),
      "list" -> Json.fromValues(list.map(_.json))
    )

    def withAction(a: Action) =
      // Duplicates are checked with case-class equality over all fields, and new actions go at the
      // end so the existing order is kept.
      if !list.contains(a) then copy(list = list ++ List(a)) else this

  object Action:
    implicit val encoder: Encoder[Action] = deriveEncoder[Action]
    implicit val decoder: Decoder[Action] = deriveDecoder[Action]

  final case class Action(id: String, label: String, url: String, form: Panel,
                          ajax: Boolean = true, special: Boolean = false, remWidth: Option[Int] = None):
    def json: Json =
      Try(this.asJson) match
        case Success(json) => json
        case Failure(ex) =>
          // The failure is logged and then rethrown, so callers of json still see it.
          println(s"Can't encode action $this: $ex")
          throw ex;

  object ActionResult:
    /**
     * Unparseable JSON becomes an "error" alert result, so callers always get a value.
     */
    def apply(json: Json): ActionResult = json.as[ActionResult].toOption.getOrElse(ActionResult("error", "Can't parse ActionResult"))

  final case class ActionResult(alertType: String = "", message: String = "", optNewPath: Option[String] = None, close: Boolean = false):
    def json: Json = this.asJson
