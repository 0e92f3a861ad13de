/*
 * Renders a fixed RML report to a DOCX file as a standalone run, backed by fake data. The Elixir
 * registry is first loaded with configuration and services, and DataSourceManager is bound to
 * FakeDSM so that every data source name resolves to a new FakeDS. Each FakeDS has the same three
 * hard-coded rows. The report is then rendered into memory. The page and byte counts are printed
 * and the bytes are written to TestOut.
 */
package ambience.rmlengine

import java.io.{ByteArrayOutputStream, File}
import com.alvator.arch.job.IJobLog
import java.nio.file._

import ambience.module.ConfigLoader
import com.alvator.arch.{CustomSysConfig, DefaultLogging, Elixir, IErrorHandler, MimeTypes, SystemConfig}
import com.alvator.data2.function.{IFunctionFactory, LocalFunctionFactory}
import com.alvator.data2._
import com.alvator.mongodb.MongoDB
import com.alvator.property.IMasterPropertyList
import com.alvator.report2.raw.property.{IPropertyTypeList, MasterPropertyList, UiPropertyTypeList}
import com.alvator.report2.{IRenderFactory, RenderFactory, ReportEngine}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

object TestDocxDPI {
  val TestReport = "/jp/Pie.rml"

  val TestOut = "/tmp/test-pie.docx"

  class FakeDSM extends DataSourceManager {
    /**
     * The name is ignored, so every data source the report asks for gets identical fake data.
     */
    def getDataSource(context: DataSourceManager, name: String): IDataSource = new FakeDS()
  }

  class FakeDS extends IDataSource {
    /**
     * Two columns, Name as STRING and Value as LONG, which is the layout each record array from
     * `data` follows.
     */
    val schema = new DataSchema(true, Array("Name", "Value"), Array(DataType.STRING, DataType.LONG))

    def getName: String = "Fake"
    def getDescription: String = "Fake"
    def getType: String = "Fake"

    /**
     * The source declares no parameters, so push-context parameters play no part.
     */
    def getParameters: java.util.List[Parameter] = (Nil: List[Parameter]).asJava

    def getSchema: DataSchema = schema
    /**
     * The listener gets startData, three records in fixed order and endData, with no group calls.
     * The return values of processRecord are not checked.
     */
    def pushTo(cxt: PushContext, dl: DataListener) = {
      dl.startData(this)
      dl.processRecord(new DataRecord(schema, data("First", 10)))
      dl.processRecord(new DataRecord(schema, data("Second", 5)))
      dl.processRecord(new DataRecord(schema, data("Third", 7)))
      dl.endData(this)
    }

    /**
     * No adapter is offered for any class; callers always get null.
     */
    def getAdapter[T](cls: Class[T]): T = null.asInstanceOf[T]

    def data(name: String, value: Int): Array[AnyRef] = Array(name, Int.box(value))
  }

  def main(args: Array[String]): Unit = {
    DefaultLogging.init()

    // Prints the working directory, the base against which relative paths in this run resolve.
    println(new File(".").getAbsolutePath)

    Elixir.registerInstance[Config](ConfigLoader.config)
    Elixir.registerInstance[SystemConfig](new CustomSysConfig(ConfigLoader.config))

    Elixir.register[MongoDB]
    Elixir.register[IPropertyTypeList, UiPropertyTypeList]
    Elixir.register[IMasterPropertyList, MasterPropertyList]
    // Binding FakeDSM here is what routes all report data through FakeDS.
    Elixir.register[DataSourceManager, FakeDSM]
    Elixir.register[IErrorHandler, AmbienceErrorHandler]
    Elixir.register[IRenderFactory, RenderFactory]
    Elixir.register[IFunctionFactory, LocalFunctionFactory]

    val baos = new ByteArrayOutputStream()
    // The output goes to an in-memory buffer with empty parameter maps. The returned job log
    // supplies the counts printed below.
    val jobLog: IJobLog = ReportEngine.renderReport(
      TestReport, MimeTypes.DOCX, baos, Map.empty[String, AnyRef], Map.empty)

    val bytes = baos.toByteArray

    println(s"Completed with ${jobLog.pageCount} pages in ${jobLog.byteCount} bytes")

    // Creates or overwrites the DOCX at TestOut with the whole rendered buffer.
    Files.write(new File(TestOut).toPath, bytes)

    println("Finished")
  }
}
