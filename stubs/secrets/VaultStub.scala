// Stands in for a HashiCorp Vault server's KV version 2 secrets engine (the calls HashiSecretsStoreLocation makes):
// write, read and delete of /v1/<mount>/data/<name> and the key list /v1/<mount>/metadata?list=true, behind the
// X-Vault-Token header. It keeps what it is given in memory, on 127.0.0.1.
package stubs.secrets

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import scala.collection.concurrent.TrieMap

/** A vault answering to `token` on the port given (0 = any free one). */
class VaultStub(token: String, port: Int = 0) {
  private val store = TrieMap.empty[(String, String), (Json, Int)]
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/v1/", (ex: HttpExchange) => try handle(ex) finally ex.close())

  def start(): VaultStub = { server.start(); this }
  def stop(): Unit = server.stop(0)
  def address: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  private def reply(ex: HttpExchange, status: Int, body: Json): Unit = {
    val bytes = body.noSpaces.getBytes(UTF_8)
    ex.getResponseHeaders.add("Content-Type", "application/json")
    if (status == 204) ex.sendResponseHeaders(204, -1)
    else { ex.sendResponseHeaders(status, bytes.length); ex.getResponseBody.write(bytes) }
  }

  private def errors(msg: String) = Json.obj("errors" -> Json.arr(Json.fromString(msg)))

  private def handle(ex: HttpExchange): Unit = {
    val path = ex.getRequestURI.getRawPath.stripPrefix("/v1/").split("/").toList.map(URLDecoder.decode(_, UTF_8))
    val listing = Option(ex.getRequestURI.getRawQuery).exists(_.split("&").contains("list=true"))
    if (!Option(ex.getRequestHeaders.getFirst("X-Vault-Token")).contains(token)) reply(ex, 403, errors("permission denied"))
    else (ex.getRequestMethod, path) match {
      case ("GET" | "LIST", List(mount, "metadata")) if listing || ex.getRequestMethod == "LIST" =>
        val keys = store.keys.collect { case (`mount`, name) => name }.toList.sorted
        if (keys.isEmpty) reply(ex, 404, errors("no keys"))
        else reply(ex, 200, Json.obj("data" -> Json.obj("keys" -> Json.fromValues(keys.map(Json.fromString)))))
      // A name is one path segment here, so a nested name such as a/b falls through to the 404
      // case, while Vault accepts nested secret paths.
      case ("POST" | "PUT", List(mount, "data", name)) =>
        parse(new String(ex.getRequestBody.readAllBytes, UTF_8)).toOption.flatMap(_.hcursor.downField("data").focus) match {
          case Some(data) if data.isObject =>
            val version = store.get((mount, name)).fold(1)(_._2 + 1)
            store.put((mount, name), (data, version))
            reply(ex, 200, Json.obj("data" -> metadata(version)))
          case _ => reply(ex, 400, errors("no data provided"))
        }
      case ("GET", List(mount, "data", name)) =>
        store.get((mount, name)) match {
          case Some((data, version)) => reply(ex, 200, Json.obj("data" -> Json.obj("data" -> data, "metadata" -> metadata(version))))
          case None => reply(ex, 404, errors("not found"))
        }
      case ("DELETE", List(mount, "data", name)) =>
        // Deleting drops the secret and its version count outright, so the next write starts again
        // at version 1; Vault's KV version 2 instead soft-deletes only the latest version and
        // keeps counting.
        store.remove((mount, name))
        reply(ex, 204, Json.Null)
      case _ => reply(ex, 404, errors("unsupported path"))
    }
  }

  private def metadata(version: Int) =
    Json.obj("version" -> Json.fromInt(version), "created_time" -> Json.fromString(Instant.now.toString))
}

/** Runs until stopped. Arguments: the port (default 8200) and the token (default "root-token"). */
object VaultStub {
  def main(args: Array[String]): Unit = {
    val vault = new VaultStub(args.lift(1).getOrElse("root-token"), args.headOption.flatMap(_.toIntOption).getOrElse(8200)).start()
    println(s"Vault stand-in listening on ${vault.address}")
    Thread.currentThread.join()
  }
}
