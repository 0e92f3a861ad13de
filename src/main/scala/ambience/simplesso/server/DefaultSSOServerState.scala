/*
 * Keeps the SSO server's state in memory, in five concurrent TrieMaps held by a singleton object,
 * so every caller in the JVM shares it and it is lost on restart. Each method wraps one map
 * operation in a monix Task, so nothing happens until the Task runs. Get returns an Option, set
 * overwrites any existing entry, and delete succeeds whether or not the key exists.
 */
package ambience.simplesso.server

import ambience.simplesso.server.ServerModel._
import monix.eval.Task

import scala.collection.concurrent.TrieMap

/**
  * SSOServerState implementation backed by concurrent TrieMaps.
  */
object DefaultSSOServerState extends SSOServerState {
  override def getUserInfo(c: Cookie): Task[Option[UserInfo]] =
    // The lookup runs when the Task runs, so it sees the map's contents at that moment, not when
    // the Task was built.
    Task(cookieMap.get(c))

  override def setUserInfo(c: Cookie, info: UserInfo): Task[Unit] =
    // put returns the previous value, and void drops it, so replacing an existing entry is silent.
    Task(cookieMap.put(c, info)).void

  override def deleteUserInfo(c: Cookie): Task[Unit] =
    Task(cookieMap.remove(c)).void

  override def getUserInfo(tok: AccessToken): Task[Option[UserInfo]] =
    Task(tokenMap.get(tok))

  override def setUserInfo(tok: AccessToken, info: UserInfo): Task[Unit] =
    Task(tokenMap.put(tok, info)).void

  override def deleteUserInfo(tok: AccessToken): Task[Unit] =
    Task(tokenMap.remove(tok)).void

  override def getCookie(code: Code): Task[Option[Cookie]] =
    Task(codeMap.get(code))

  override def setCookie(code: Code, cookie: Cookie): Task[Unit] =
    Task(codeMap.put(code, cookie)).void

  override def deleteCookie(code: Code): Task[Unit] =
    Task(codeMap.remove(code)).void

  override def getCodeRequest(cookieRnd: CookieRnd): Task[Option[CodeRequest]] =
    Task(loginMap.get(cookieRnd))

  override def setCodeRequest(cookieRnd: CookieRnd, cr: CodeRequest): Task[Unit] =
    Task(loginMap.put(cookieRnd, cr)).void

  override def deleteCodeRequest(cookieRnd: CookieRnd): Task[Unit] =
    Task(loginMap.remove(cookieRnd)).void

  override def setResetConfirmation(code: Code, rc: ResetConfirmation): Task[Unit] =
    Task(confirmationMap.put(code, rc)).void

  override def getResetConfirmation(code: Code): Task[Option[ResetConfirmation]] =
    Task(confirmationMap.get(code))

  override def deleteResetConfirmation(code: Code): Task[Unit] =
    Task(confirmationMap.remove(code)).void

  /**
   * Concurrent single calls need no locking, but a get followed by a set is not atomic. These
   * fields are set when the object initialises, before any method can run.
   */
  private val cookieMap = new TrieMap[Cookie, UserInfo]
  private val loginMap = new TrieMap[CookieRnd, CodeRequest]
  private val codeMap = new TrieMap[Code, Cookie]
  private val tokenMap = new TrieMap[AccessToken, UserInfo]
  /**
   * Keyed by Code like codeMap but kept separate, so one Code value can have an entry in each map.
   */
  private val confirmationMap = new TrieMap[Code, ResetConfirmation]
}
