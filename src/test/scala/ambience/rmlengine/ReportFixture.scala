package ambience.rmlengine

import ambience.repository.RepositoryModule
import ambience.testkit.TestServer

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}

/**
 * A repository (disk root of its own) holding a `.ds` data source and an `.rml` report on it, behind the unlicensed
 * Launcher, with the repository, rml-engine and the given modules served and a user `ana` who may use them.
 */
class ReportFixture(modules: (String, String)*) {
  val root: Path = Files.createTempDirectory("reports")
  Files.createDirectories(root.resolve("reports"))
  Files.writeString(root.resolve("reports/sales.ds"),
    """{"parameters": [{"name": "region", "default": "north"}],
      | "columns": [{"name": "Name", "type": "STRING"}, {"name": "Region", "type": "STRING"}, {"name": "Value", "type": "LONG"}],
      | "rows": [["First", "${region}", 10], ["Second", "${region}", 5]]}""".stripMargin)
  Files.writeString(root.resolve("reports/sales.rml"),
    """<report title="Sales ${region}">
      |  <parameter name="region">${region|string|north}</parameter>
      |  <datasource name="sales" source="/reports/sales.ds"/>
      |</report>""".stripMargin)

  val server = new TestServer(Map("ambience.repository.disk.root" -> root.toString))
  server.serve((Seq("repository" -> classOf[RepositoryModule].getName, "rml-engine" -> classOf[RMLEngineModule].getName) ++ modules)*)
  server.addUser("ana", (Seq("mod-repository", "mod-rml-engine") ++ modules.map("mod-" + _._1)).toList)

  /** POST of JSON to a module route as ana, the reply's bytes. */
  def post(path: String, json: String): HttpResponse[Array[Byte]] =
    HttpClient.newHttpClient.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${server.modulePort}/$path?elx.token=ana-token"))
      .POST(HttpRequest.BodyPublishers.ofString(json)).build, HttpResponse.BodyHandlers.ofByteArray)
}
