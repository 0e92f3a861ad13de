/*
 * Serves a document processor data tables and file contents as one fixed user: tables from named
 * data sources, files read from the repository with blocking waits.
 */
package ambience.docxengine

import ambience.api.Repository
import ambience.module.CurrentUser
import com.alvator.arch._
import com.alvator.data2.{DataSourceManager, DataTable, DefaultPushContext, IDataSource}
import com.alvator.opc.docprocessor.ResourceLoader
import ambience.module.UserDB.User
import DocXEngineModule.io

import scala.concurrent.Await
import scala.concurrent.duration.Duration

class DocXResourceLoader(user: User) extends ResourceLoader with LoggingHelper2 {

  lazy val repository = Elixir.get[Repository]

  def generateData (dataName: String, props: java.util.Map[String, String]): DataTable = {
    // Runs the whole table build with this loader's user set as current.
    CurrentUser.withUser(user) {
      val dsm = Elixir.get(classOf[DataSourceManager])

      log.info(s"generateData $dataName for ${user.name}")

      val src: IDataSource = dsm getDataSource (dsm, dataName)
      val cxt = new DefaultPushContext

      cxt.setParameters(props)

      DataTable.build(cxt, src)
    }
  }

  def getStringContents (name: String): String =
    new String (getByteContents(name), "UTF-8")

  def getByteContents (name: String): Array[Byte] =
    // Blocks the calling thread with no timeout until the repository read finishes; a failed read
    // rethrows here.
    Await.result(
      repository.readFileT(user, Path(name))
        .runToFuture,
      Duration.Inf)

}
