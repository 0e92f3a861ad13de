package ambience
package secrets

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import monix.eval.Task

import org.mongodb.scala.bson._

import com.typesafe.config._

import com.alvator.codex._

import com.alvator.api.AuditAPI._
import com.alvator.arch._

import api._, Secrets._
import arch._
import module.UserDB.User

/**
 * Every path through getSecret, including refusals, writes an audit entry under AuditComponent.
 */
object SecretsAPI extends Secrets with LoggingHelper2 {
  lazy val codexDB = Elixir.get[CodexDB]
  /**
   * The collection lookup is memoized, so it runs once and every later read reuses the result.
   */
  lazy val cltnT = codexDB.getCodexCollection("Secrets").memoize

  lazy val config = Elixir.get[Config]
  lazy val cacheSecs = config.getDuration("ambience.modules.secrets.cache", SECONDS)

  lazy val auditAppender = Elixir.get[AuditAppender]
  lazy val AuditComponent = Component("secrets", "api-read-secret")

  override def getSystemSecret(name: String): Task[Option[Value]] = {
    // System reads skip both the privilege check and the access list. They are audited under this
    // fixed user name.
    val systemName = "elxAmbienceSystem"
    for {
      cltn <- cltnT
      // If several documents share a name, only the first one found is used.
      optDoc <- cltn.findO(CodexFilter.Eq("name", BsonString(name))).firstOptionL
      ret <- optDoc
          .map(loadViaLocationId(systemName, _, name))
          .getOrElse(logNoSecret(systemName, name))
    } yield ret
  }

  override def getSecret(user: User, name: String): Task[Option[Value]] =
    // The audit entry is appended when this is called, not when the returned Task runs.
    if (!user.privileges.contains("mod-secrets-reader")) logNoModPrivilege(user.name, name)
    else {
      for {
        cltn <- cltnT
        optDoc <- cltn.findO(CodexFilter.Eq("name", BsonString(name))).firstOptionL
        ret <- optDoc match {
          case Some(doc) =>
            // A missing access array yields no entries, so nobody is authorised.
            val access = doc
                .get[BsonArray]("access")
                .getOrElse(BsonArray.fromIterable(List.empty[BsonValue]))
                .getValues()
                .asScala
                .flatMap(toAccess(_))
                .toList
            if (access.exists(search(user)(_)))
              loadViaLocationId(user.name, doc, name)
            else
              logNotAuthorised(user.name, name)
          case None =>
            logNoSecret(user.name, name)
        }
      } yield ret
    }

  def loadViaLocationId(userName: String, doc: Document, name: String): Task[Option[Value]] =
    doc
        .get[BsonString]("locationId")
        .map(_.getValue) match {
      case Some(loc) =>
        loadFromLocation(userName, doc, loc, name)
      case None =>
        logNoLocation(userName, name)
    }

  def loadFromLocation(
        userName: String,
        doc: Document,
        loc: String,
        name: String,
      ): Task[Option[Value]] = {

    import SecretsStore._

    // Falls back to the secret name when contentId is absent or Arch.opts gives None.
    val contentId = ContentId(
        doc
          .get[BsonString]("contentId")
          .flatMap(c => Arch.opts(c.getValue()))
          .getOrElse(name)
    )
    val id = Id(LocationId(loc), contentId)

    log.info(s"fetching from secrets store: $loc")
    SecretsStore.get(id)
        .map(optC => optC.map(c => Value(c.secret, c.optCache.getOrElse(cacheSecs))))
        .map { ret =>
          // The read is audited as successful even when the store returns None.
          val action = Action(true, name, "Read", Some(name))
          val msg = AuditMessage(userName, AuditComponent, action)
          auditAppender.append(msg)
          ret
        }
  }

  /**
   * "*" admits every user. An unknown access type denies.
   */
  def search(user: User)(access: Access): Boolean = access.accessType match {
    case "*" => true
    case "Role" => user.roles.map(_.id).contains(access.id)
    case "User" => access.id == user.id
    case _ => false
  }

  final case class Access(accessType: String, id: String)

  /**
   * Entries that are not documents, or lack a string accessType or id, are silently dropped.
   */
  def toAccess(v: BsonValue): Option[Access] =
    (if (v.isDocument) Some(Document(v.asDocument())) else None)
        .flatMap(doc =>
          doc
              .get[BsonString]("accessType")
              .map(_.getValue)
              .flatMap(accessType =>
                doc
                    .get[BsonString]("id")
                    .map(_.getValue)
                    .map(id => Access(accessType, id))
              )
        )

  override def getSecretsNames(user: User): Task[List[String]] =
    // Without the privilege the result is an empty list, and nothing is audited.
    if (!user.privileges.contains("mod-secrets-reader")) Task.now(Nil)
    else {
      for {
        cltn <- cltnT
        // Documents with no string name, or no matching access entry, are left out.
        list <- cltn.findO(CodexFilter.Exists("name")).map { doc =>
          val access = doc
              .get[BsonArray]("access")
              .getOrElse(BsonArray.fromIterable(List.empty[BsonValue]))
              .getValues()
              .asScala
              .flatMap(toAccess(_))
              .toList
          if (access.exists(search(user)(_)))
            doc
                .get[BsonString]("name")
                .map(_.getValue) match {
              case Some(name) => Some(name)
              case _ => None
            }
          else None
        }.toListL
      } yield list.flatten
    }

  def logNoLocation(userName: String, name: String): Task[Option[Value]] = Task.now {
    val action = Action(false, name, "Read", Some(name))
    val msg = AuditMessage(userName, AuditComponent, action)
    auditAppender.append(msg)

    log.error(s"secret $name locationId missing")
    None
  }

  def logNotAuthorised(userName: String, name: String): Task[Option[Value]] = Task.now {
    val action = Action(false, name, "Read", Some(name))
    val msg = AuditMessage(userName, AuditComponent, action)
    auditAppender.append(msg)

    log.info(s"$userName is not authorised to read secret $name")
    None
  }

  def logNoSecret(userName: String, name: String): Task[Option[Value]] = Task.now {
    val action = Action(false, name, "Read", Some(name))
    val msg = AuditMessage(userName, AuditComponent, action)
    auditAppender.append(msg)

    log.info(s"secret $name not found")
    None
  }

  def logNoModPrivilege(userName: String, name: String): Task[Option[Value]] = {
    val action = Action(false, name, "Read", Some(name))
    val msg = AuditMessage(userName, AuditComponent, action)
    auditAppender.append(msg)

    log.info(s"$userName does not have mod-secrets-reader")
    Task.none
  }
}
