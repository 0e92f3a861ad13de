/*
 * Builds metadata items for repository paths by checking the disk, wraps that work in Monix Task
 * or Observable, and turns BSON arrays into tags, string sets, chunk ids and access lists. An
 * existing regular file becomes a File and any other existing entry a Folder, whose ACL is read as
 * JSON from a file inside it. A missing path gives None. fromRoot chains these lookups from a path
 * up through its parents.
 */
package ambience
package repository

import RepositoryModel._
import chunk.ChunkAPI._
import repository.actions.EditTags

import com.alvator.arch._
import monix.eval._
import monix.reactive._
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import _root_.io.circe.parser._
import _root_.io.circe.generic.auto._

import java.io.{File => JioFile}
import scala.jdk.CollectionConverters._

object Metadata extends LoggingHelper2 {
  sealed trait Item extends Product with Serializable {
    def path: Path
    def acl: ACL
    def handle: JioFile
    def toRItem: RItem
  }
  final case class Access(by: String, write: Boolean)
  final case class ACL(acl: List[Access] = Nil)
  final case class File(path: Path, acl: ACL, tags: Tags, handle: JioFile) extends Item {
    def length: Long = handle.length
    def lastModified: Long = handle.lastModified
    def toRItem: RItem =
      // Tag strings are sorted and joined with single spaces, so the text doesn't depend on set
      // order; length and mtime are read from disk on each call.
      RFile(path.toString, tags.values.toList.map(_.toString).sorted.mkString(" "), length, lastModified)
  }
  final case class Folder(path: Path, acl: ACL, tags: Tags, handle: JioFile) extends Item {
    def toRItem: RItem =
      RFolder(path.toString, tags.values.toList.map(_.toString).sorted.mkString(" "))
  }

  def apply(path: Path): Task[Option[Item]] =
    // The disk check is deferred until the Task runs and is repeated on every run.
    Task(toItem(DiskRepositoryAPI.pathToFileHandle(path)))

  def optFile(md: Item): Option[File] = md match {
    case md: File => Some(md)
    case _ => None
  }
  def optFolder(md: Item): Option[Folder] = md match {
    case md: Folder => Some(md)
    case _ => None
  }

  // Items from the given path up towards the root, stopping at the first missing one
  def fromRoot(path: Path): Task[List[Item]] =
    // The empty path is the root, so recursion stops here with one item or none.
    if (path.isEmpty) {
      Metadata(path).map(_.toList)
    } else {
      Metadata(path).flatMap {
        case Some(md) => fromRoot(path.parent).map(list => md :: list)
        case None => Task.now(Nil)
      }
    }

  def toItemO(handle: FileHandle): Observable[Item] = Observable.fromIterable(toItem(handle))
  def toItem(handle: FileHandle): Option[Item] =
    if (handle.file.exists) {
      if (handle.file.isFile)
        // Files always get an empty ACL, and both kinds start with empty tags.
        Some(File(handle.path, ACL(Nil), Tags.empty, handle.file))
      else
        Some(Folder(handle.path, buildAcl(handle), Tags.empty, handle.file))
    } else
      None

  def buildAcl(handle: FileHandle): ACL =
    if (handle.file.isDirectory)
      loadAcl(handle.path, new JioFile(handle.file, DiskRepositoryAPI.ACLFilename))
    else
      ACL()

  def loadAcl(path: Path, file: JioFile): ACL =
    if (file.isFile)
      // A missing ACL file quietly gives an empty ACL, and unparseable JSON gives one too but logs
      // a warning.
      decode[ACL](file.text) match {
        case Right(acl) => acl
        case Left(ex) =>
          log.warn(s"Can't read ACL at: $path: $ex")
          ACL()
      }
    else
      ACL()

  def toTags(a: BsonArray): Tags =
    EditTags.fromBsonArray(a)
  def toStringSet(a: BsonArray): Set[String] =
    a.getValues.asScala.collect {
      case v: BsonString =>
        v.getValue
    }.toSet
  def toChunkIds(a: BsonArray): List[ChunkId] =
    a.getValues.asScala.collect {
      case v: BsonString =>
        ChunkId(v.getValue)
    }.toList
  def toAccessList(a: BsonArray): List[Access] =
    // Non-document entries are skipped, and toAccess drops documents lacking a string "by" or a
    // boolean "write".
    a.getValues.asScala.collect {
      case v: BsonDocument =>
        Document(v)
    }.flatMap(toAccess).toList
  def toAccess(doc: Document): Option[Access] =
    for {
      by <- doc.get[BsonString]("by").map(_.getValue)
      write <- doc.get[BsonBoolean]("write").map(_.getValue)
    } yield Access(by, write)
}
