// Stands in for the vendor's licence-request server (ambience.modules.licence-deployer.request-url): it takes the
// POSTed request {"request": "<Base64 of the encrypted request>"} on 127.0.0.1 and, as no licence can be had here,
// always refuses it (403); a body of another shape gets 400.
package stubs.licence

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import scala.util.Try

/** The refusing server on the port given (0 = any free one). */
class LicenceRequestStub(port: Int = 0) {
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (ex: HttpExchange) => try handle(ex) finally ex.close())

  def start(): LicenceRequestStub = { server.start(); this }
  def stop(): Unit = server.stop(0)
  def url: String = s"http://127.0.0.1:${server.getAddress.getPort}/licence-request"

  private def handle(ex: HttpExchange): Unit = {
    val request = parse(new String(ex.getRequestBody.readAllBytes, UTF_8)).toOption
      .flatMap(_.hcursor.downField("request").as[String].toOption).filter(r => Try(Base64.getDecoder.decode(r)).isSuccess)
    val (status, msg) =
      if (ex.getRequestMethod != "POST" || request.isEmpty) (400, "A POST of {\"request\": <Base64>} is expected")
      else (403, "Licence requests are refused: no licence can be issued here")
    val bytes = Json.obj("error" -> Json.fromString(msg)).noSpaces.getBytes(UTF_8)
    ex.getResponseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.length)
    ex.getResponseBody.write(bytes)
  }
}

/** Runs until stopped. Argument: the port (default 8299). */
object LicenceRequestStub {
  def main(args: Array[String]): Unit = {
    val stub = new LicenceRequestStub(args.headOption.flatMap(_.toIntOption).getOrElse(8299)).start()
    println(s"Licence-request stand-in (always refuses) at ${stub.url}")
    Thread.currentThread.join()
  }
}
