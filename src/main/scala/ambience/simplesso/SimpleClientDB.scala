/*
 * Builds an in-memory table of client records from the config under "simple-server.clients", with
 * one record per key and that key as the client id. The table is filled once, lazily, and `get`
 * answers lookups from it as already-completed futures.
 */
package ambience.simplesso

import ambience.simplesso.server.ServerModel._
import ambience.simplesso.server.{ClientDB, ServerModel}
import com.alvator.arch.{Crypt, Elixir, LoggingHelper2}
import com.typesafe.config.Config

import scala.collection.mutable
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.Try

class SimpleClientDB extends ClientDB with LoggingHelper2{

  /**
   * Being lazy, the config is first read on the first `get` call, and any load errors surface in
   * the log at that point.
   */
  private lazy val clients: Map[ClientId, ClientRecord] = {
    val clientsBuffer = new mutable.HashMap[ClientId, ServerModel.ClientRecord]
    try {
      val config = Elixir.get[Config]
      val all = config.getConfig("simple-server.clients")
      config.getObject("simple-server.clients")
        .keySet()
        .asScala
        .map { key =>
          val subConfig = all.getConfig(key)
          val cid = ClientId(key)
          // An empty secret string means the client has no secret; otherwise it is decrypted
          // before being wrapped.
          val ocs = opt(subConfig.getString("secret")).map(Crypt.encPrefixDecrypt).map(ClientSecret)
          val r = RedirectUri(subConfig.getString("redirect"))
          val name = ClientName(subConfig.getString("name"))
          // A missing or non-boolean show-totp value falls back to false.
          val showTotpRow = Try(subConfig.getBoolean("show-totp")).toOption.getOrElse(false)
          val optLoginPage = if (subConfig.hasPath("login-page")) Some(ClientLoginPage(subConfig.getString("login-page"))) else None
          val optLandingPage = if (subConfig.hasPath("landing-page")) Some(ClientLandingPage(subConfig.getString("landing-page"))) else None

          clientsBuffer += cid -> ClientRecord(cid, ocs, r, name, showTotpRow, optLoginPage, optLandingPage)
        }
      log.info(s"${clientsBuffer.size} Clients")
      clientsBuffer.values.toList.sortBy(_.clientName.value).foreach(s => log.info(s.toString))
      println("SimpleClientDB loaded")
    }catch {
      // On failure the method does not rethrow, so clients parsed before the error are kept and
      // the rest are left out.
      case ex: Exception => log.error("Error in init: " + ex, ex)
    }
    clientsBuffer.toMap
  }

  def get(id: ClientId): Future[Option[ClientRecord]] = Future.successful(clients.get(id))

  private def opt(s: String): Option[String] = if (s.isEmpty) None else Some(s)

}
