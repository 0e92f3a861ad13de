/*
 * Starts a NettyServer on a free port with routes built by GravitySystem.fromRoutes, and sends
 * real requests to it through the JDK HTTP client. The tests cover wildcard segments, query and
 * form decoding, peer headers, JSON bodies, cookies, multipart uploads and the upload size limit.
 * start registers the Config first because the server settings come from it, and stop shuts the
 * server down after every test has run.
 */
package com.alvator.gravity

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.http.HttpRequest.BodyPublishers
import java.nio.charset.StandardCharsets.UTF_8

import scala.jdk.CollectionConverters.*

import ambience.gravity.GravityHelper.*
import com.alvator.arch.{DataBytes, Elixir}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.netty4.{NettyServer, RunningProcess}
import com.typesafe.config.{Config, ConfigFactory}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NettyServerTest {

  private val port = ambience.testkit.TestServer.freePort
  private val client = HttpClient.newHttpClient()
  /**
   * Set in start and shut down in stop.
   */
  private var server: RunningProcess = null

  private def text(s: String): Task[GravityResponse] = Task.now(GravityResponse.text(s))

  private val routes = List(
    // the wildcard's value, a query parameter, the peer headers; the body goes out as a stream
    GravityRoute.path(GET, "items/*/detail")(seg1 { item => request =>
      val info = s" q=${request.parameter("q").getOrElse("")} host=${request.host} peer=${request.headers.get(ElxPeerIP).getOrElse("")}"
      Task.now(GravityResponse(body = DataBytes(Observable("item ", item.value, info).map(_.getBytes(UTF_8)))))
    }),
    GravityRoute.pathOnly(POST, "json")(withJsonBody { json => _ =>
      // Echoes the parsed object with seen added. A body that does not parse gets a 400, as
      // checked below.
      Task.now(GravityResponse.json(json.mapObject(_.add("seen", Json.True))))
    }),
    GravityRoute.path("cookie")(getCookie("c") { c => _ =>
      // Replies with cookie c's value, or none when it is absent, and also sets cookie d with path
      // /.
      text(c.fold("none")(_.value)).map(_.withHeader(GravityCookie("d", "2", path = Some("/")).asSetCookieHeader))
    }),
    GravityRoute.pathOnly(POST, "form")(formItems("a", "b") { (a, b) => _ => text(s"$a|$b") }),
    GravityRoute.pathOnly(POST, "upload") { request =>
      request.formItems.get("file") match {
        // The reply lists the field name, file name, length, content type, the first 5 characters
        // of the data and the note field.
        case Some(FileUploadItem(name, filename, length, data, contentType)) =>
          text(s"$name $filename $length ${contentType.getOrElse("")} ${new String(data.bytes, UTF_8).take(5)} " +
            request.formParameter("note").getOrElse(""))
        case _ => BadRequestResponseT("no file")
      }
    }
  )

  @BeforeAll def start(): Unit = {
    // With a 64k upload limit, the 100000-byte multipart body below must be refused.
    Elixir.registerInstance[Config](ConfigFactory.parseString(
      s"""ambience { bindAddress = "127.0.0.1", bindPort = $port, https.enabled = false }
         |elixir.gravity.max-file-size = 64k""".stripMargin))
    server = NettyServer.run(GravitySystem.fromRoutes(routes))
  }

  @AfterAll def stop(): Unit = server.shutdownT().runSyncUnsafe()

  private def send(request: HttpRequest.Builder): HttpResponse[String] =
    client.send(request.build(), HttpResponse.BodyHandlers.ofString())

  private def at(path: String) = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))

  private def post(path: String, contentType: String, body: String) =
    send(at(path).header("Content-Type", contentType).POST(BodyPublishers.ofString(body)))

  @Test def routesGetsJsonCookiesAndMisses(): Unit = {
    // The loopback client counts as a trusted proxy under these settings, so peer takes the first
    // forwarded address. The %20 in q decodes to a space.
    val get = send(at("/items/42/detail?q=a%20b").header("X-Forwarded-For", "10.1.2.3, 10.0.0.1"))
    assertEquals(200, get.statusCode)
    assertEquals("item 42 q=a b host=127.0.0.1 peer=10.1.2.3", get.body)
    // from a client that is no trusted proxy the forwarded-for header is not believed
    val directPort = ambience.testkit.TestServer.freePort
    // A second server on its own port with no trusted proxies, which must ignore the forwarded
    // header.
    val direct = new NettyServer(NettyServer.Settings(Elixir.get[Config]).copy(bindPort = directPort, trustedProxies = Set.empty),
      GravitySystem.fromRoutes(routes), global)
    direct.start()
    val spoofed = send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$directPort/items/1/detail")).header("X-Forwarded-For", "10.1.2.3"))
    // Stopped before the assertion, so a failing check does not leave it bound.
    direct.shutdown.runSyncUnsafe()
    assertEquals("item 1 q= host=127.0.0.1 peer=", spoofed.body)

    val json = post("/json", "application/json", """{"x":1}""")
    assertEquals("""{"x":1,"seen":true}""", json.body)
    assertTrue(json.headers.firstValue("Content-Type").get.startsWith("application/json"))
    assertEquals(400, post("/json", "application/json", "not json").statusCode)

    val cookie = send(at("/cookie").header("Cookie", "c=hello; other=1"))
    assertEquals("hello", cookie.body)
    assertEquals(List("d=2; Path=/"), cookie.headers.allValues("Set-Cookie").asScala.toList)

    // /items/42 lacks the detail segment, so no route matches.
    assertEquals(404, send(at("/items/42")).statusCode)
    assertEquals(404, send(at("/nothing/here")).statusCode)
    // /form exists only for POST, so a GET gets 405 rather than 404.
    assertEquals(405, send(at("/form")).statusCode)
  }

  @Test def decodesFormsAndUploadsWithinTheLimit(): Unit = {
    // %2B decodes to a plus sign, and the percent-encoded UTF-8 bytes decode to accented letters.
    val form = post("/form", "application/x-www-form-urlencoded", "a=1%2B1&b=%C3%A9t%C3%A9")
    assertEquals("1+1|été", form.body)
    // Without field b the two-field route answers 400.
    assertEquals(400, post("/form", "application/x-www-form-urlencoded", "a=1").statusCode)

    def multipart(content: String) = {
      val boundary = "XyZ123"
      val body =
        // The explicit \r puts CRLF line ends into the body, since stripMargin keeps only the \n.
        s"""--$boundary\r
           |Content-Disposition: form-data; name="note"\r
           |\r
           |hi there\r
           |--$boundary\r
           |Content-Disposition: form-data; name="file"; filename="a.txt"\r
           |Content-Type: text/plain\r
           |\r
           |$content\r
           |--$boundary--\r
           |""".stripMargin
      post("/upload", s"multipart/form-data; boundary=$boundary", body)
    }
    val upload = multipart("hello world")
    assertEquals(200, upload.statusCode)
    // hello world is 11 bytes long. Only its first 5 characters are echoed, followed by the note
    // field.
    assertEquals("file a.txt 11 text/plain hello hi there", upload.body)
    assertEquals(413, multipart("x" * 100000).statusCode)
  }
}
