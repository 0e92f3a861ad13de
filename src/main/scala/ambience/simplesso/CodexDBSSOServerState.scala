/*
 * Keeps single sign-on server state in five CodexDB collections. Each collection maps a key (a
 * cookie, an access token, a code, or a cookie plus rnd) to a value stored as a compact JSON
 * string. Each get/set/delete trio works the same way: it takes the memoized collection task,
 * builds the matching filter with a private lookup overload, and on reads decodes the JSON field
 * with a build helper. Reset confirmations also store an expireAt date, which is indexed by init()
 * when the object is constructed.
 */
package ambience
package simplesso

import scala.language.postfixOps

import monix.eval.Task
import monix.execution.Scheduler

import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._

import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.codex._

import util.DBHelper
import simplesso.server._

class CodexDBSSOServerState(codexDB: CodexDB) extends SSOServerState {

  import ServerModel._
  import CodexFilter._

  /**
   * memoize makes the collection lookup run once, and every later method reuses that same
   * collection.
   */
  val cookieMapT = codexDB getCodexCollection "SSOStateCookieMap" memoize

  val loginMapT = codexDB getCodexCollection "SSOStateLoginMap" memoize

  val codeMapT = codexDB getCodexCollection "SSOStateCodeMap" memoize

  val tokenMapT = codexDB getCodexCollection "SSOStateTokenMap" memoize

  val resetMapT = codexDB getCodexCollection "SSOStateResetMap" memoize

  // Runs in the constructor and does not wait, so the first calls may arrive before the index
  // exists, and any failure is not passed back to the caller.
  init()

  // Index the reset map on "expireAt" so stored reset confirmations expire
  def init(): Unit =
    (resetMapT map { resetMap =>
      DBHelper.setExpireAtIndex(resetMap, "expireAt")
    }).runAsyncAndForget(Scheduler.global)

  def getUserInfo(c: Cookie): Task[Option[UserInfo]] =
    for {
      cookieMap <- cookieMapT
      // Unlike the other getters, this collects every match into a list and keeps only the head.
      optDoc <- (cookieMap findO lookup(c)).toListL map (_.headOption)
      // A missing field and undecodable JSON both give None, the same result as no matching
      // document.
      reply <- Task(optDoc flatMap buildUserInfo)
    } yield reply

  def setUserInfo(c: Cookie, info: UserInfo): Task[Unit] = {
    // Fields "name" and "value" must match those that lookup(c) filters on, or getUserInfo and
    // deleteUserInfo will not find this document.
    val doc = Document("name" -> BsonString(c.name),
                       "value" -> BsonString(c.value),
                       "userInfo" -> BsonString(info.asJson.noSpaces))
    cookieMapT flatMap { cookieMap =>
      cookieMap insertOneT doc void
    }
  }

  def deleteUserInfo(c: Cookie): Task[Unit] =
    cookieMapT flatMap {
      // Uses the same name-and-value filter as the getter, so it removes a document stored by
      // setUserInfo for an equal cookie.
      _ deleteOneT lookup(c) void
    }

  def getUserInfo(tok: AccessToken): Task[Option[UserInfo]] =
    for {
      tokenMap <- tokenMapT
      optDoc <- (tokenMap findO lookup(tok)).firstOptionL
      reply <- Task(optDoc flatMap buildUserInfo)
    } yield reply

  def setUserInfo(tok: AccessToken, info: UserInfo): Task[Unit] = {
    val doc =
      Document("token" -> BsonString(tok.token.value),
               "userInfo" -> BsonString(info.asJson.noSpaces))
    tokenMapT flatMap { tokenMap =>
      tokenMap insertOneT doc void
    }
  }

  def deleteUserInfo(tok: AccessToken): Task[Unit] =
    tokenMapT flatMap {
      _ deleteOneT lookup(tok) void
    }

  def getCookie(code: Code): Task[Option[Cookie]] =
    for {
      codeMap <- codeMapT
      optDoc <- (codeMap findO lookup(code)).firstOptionL
      reply <- Task(optDoc flatMap buildCookie)
    } yield reply

  def setCookie(code: Code, cookie: Cookie): Task[Unit] = {
    val doc =
      Document("code" -> BsonString(code.value),
               "cookie" -> BsonString(cookie.asJson.noSpaces))
    codeMapT flatMap { codeMap =>
      codeMap insertOneT doc void
    }
  }

  def deleteCookie(code: Code): Task[Unit] =
    codeMapT flatMap {
      _ deleteOneT lookup(code) void
    }

  def getCodeRequest(cookieRnd: CookieRnd): Task[Option[CodeRequest]] =
    for {
      loginMap <- loginMapT
      optDoc <- (loginMap findO lookup(cookieRnd)).firstOptionL
      reply <- Task(optDoc flatMap buildCodeRequest)
    } yield reply

  def setCodeRequest(cookieRnd: CookieRnd, cr: CodeRequest): Task[Unit] = {
    val doc =
      Document("name" -> BsonString(cookieRnd.cookie.name),
               "value" -> BsonString(cookieRnd.cookie.value),
               "rnd" -> BsonString(cookieRnd.rnd.value),
               "codeRequest" -> BsonString(cr.asJson.noSpaces))
    loginMapT flatMap { loginMap =>
      loginMap insertOneT doc void
    }
  }

  def deleteCodeRequest(cookieRnd: CookieRnd): Task[Unit] =
    loginMapT flatMap {
      _ deleteOneT lookup(cookieRnd) void
    }

  def getResetConfirmation(code: Code): Task[Option[ResetConfirmation]] =
    for {
      resetMap <- resetMapT
      optDoc <- (resetMap findO lookup(code)).firstOptionL
      reply <- Task(optDoc flatMap buildResetConfirmation)
    } yield reply

  def setResetConfirmation(code: Code, reset: ResetConfirmation): Task[Unit] = {
    // Expiry is absolute: stored time plus ResetHandler.ResetLinkExpiryMs. For example, with a
    // value of 3600000, a confirmation stored at t ms gets expireAt t + 3600000, one hour later.
    val expireAt = BsonDateTime((System.currentTimeMillis()) + ResetHandler.ResetLinkExpiryMs)
    val doc = Document("code" -> BsonString(code.value),
                       "reset" -> BsonString(reset.asJson.noSpaces),
                       "expireAt" -> expireAt)
    resetMapT flatMap { resetMap =>
      resetMap insertOneT doc void
    }
  }

  def deleteResetConfirmation(code: Code): Task[Unit] =
    resetMapT flatMap {
      _ deleteOneT lookup(code) void
    }

  /**
   * Each lookup overload must use the exact field names its setter writes.
   */
  private def lookup(c: Cookie): CodexFilter = {
    val name = Eq("name", BsonString(c.name))
    val value = Eq("value", BsonString(c.value))
    And(name, value)
  }

  private def lookup(tok: AccessToken): CodexFilter =
    Eq("token", BsonString(tok.token.value))

  private def lookup(code: Code): CodexFilter =
    Eq("code", BsonString(code.value))

  /**
   * All three fields must match, so an entry stored for the same cookie with a different rnd is
   * not found.
   */
  private def lookup(cr: CookieRnd): CodexFilter = {
    import cr._
    val name = Eq("name", BsonString(cookie.name))
    val value = Eq("value", BsonString(cookie.value))
    val rnd = Eq("rnd", BsonString(cr.rnd.value))
    And(name, value, rnd)
  }

  /**
   * Returns None if "userInfo" is absent, is not a BSON string, or does not decode as UserInfo;
   * the build helpers below follow the same pattern.
   */
  private def buildUserInfo(doc: Document): Option[UserInfo] =
    doc.get[BsonString]("userInfo") flatMap { userInfo =>
      decode[UserInfo](userInfo.getValue).toOption
    }

  private def buildCookie(doc: Document): Option[Cookie] =
    doc.get[BsonString]("cookie") flatMap { cookie =>
      decode[Cookie](cookie.getValue).toOption
    }

  private def buildCodeRequest(doc: Document): Option[CodeRequest] =
    doc.get[BsonString]("codeRequest") flatMap { codeRequest =>
      decode[CodeRequest](codeRequest.getValue).toOption
    }

  private def buildResetConfirmation(doc: Document): Option[ResetConfirmation] =
    doc.get[BsonString]("reset") flatMap { reset =>
      decode[ResetConfirmation](reset.getValue).toOption
    }

}
