package ambience.simplesso.server

import ambience.simplesso.server.ServerModel._
import monix.eval.Task

/**
  * Define the operations that the server needs for its state.
  * Only the return value for retrieving state is 'Option'. Applications should react to absent state.
  */
trait SSOServerState {
  /**
   * User info can be stored under a Cookie, an AccessToken or both. Each key type is set and
   * deleted on its own.
   */
  def getUserInfo(c: Cookie): Task[Option[UserInfo]]
  def setUserInfo(c: Cookie, info: UserInfo): Task[Unit]
  def deleteUserInfo(c: Cookie): Task[Unit]
  def getUserInfo(tok: AccessToken): Task[Option[UserInfo]]
  def setUserInfo(tok: AccessToken, info: UserInfo): Task[Unit]
  def deleteUserInfo(tok: AccessToken): Task[Unit]
  def getCookie(code: Code): Task[Option[Cookie]]
  def setCookie(code: Code, cookie: Cookie): Task[Unit]
  def deleteCookie(code: Code): Task[Unit]
  /**
   * Only the get methods say whether a key was present. Set and delete return Unit either way.
   */
  def getCodeRequest(cookieRnd: CookieRnd): Task[Option[CodeRequest]]
  def setCodeRequest(cookieRnd: CookieRnd, cr: CodeRequest): Task[Unit]
  def deleteCodeRequest(cookieRnd: CookieRnd): Task[Unit]
  def getResetConfirmation(code: Code): Task[Option[ResetConfirmation]]
  def setResetConfirmation(code: Code, rc: ResetConfirmation): Task[Unit]
  def deleteResetConfirmation(code: Code): Task[Unit]
}
