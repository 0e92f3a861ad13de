/*
 * Declares a login handler contract and the data of a password login: the submitted credentials,
 * the auth server's reply, the two paired as a token, and the JSON sent back.
 */
package ambience
package module

import sso.client.ClientModel.RequestInfo
import com.alvator.gravity.Gravity

/**
 * Remote client
 */

trait RemoteClientManager:

  def endpoint: Gravity.Handler

object RemoteClientManager:
  final case class RequestStructure(username: String, password: String, totp: String, requestInfo: RequestInfo)
  /**
   * Field names match the auth server's JSON keys, so the reply decodes into this class by name.
   */
  final case class ResponseStructure(access_token: String, sub: String, name: String, email: String, preferred_username: String, groups: List[String])
  final case class LoginToken(request: RequestStructure, response: ResponseStructure)

  // JSON reply sent to the client after a successful login
  final case class Response(id: String, username: String, email: String, roles: Set[String], privileges: Set[String], cookieName: String, cookieValue: String)

end RemoteClientManager
