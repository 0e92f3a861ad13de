/*
 * Renders the master-detail sample RML report to a PDF file as a standalone run. Configuration and
 * services are first registered with Elixir. AmbienceDSM is used as the DataSourceManager, so the
 * report reads its real data sources. The report is rendered into memory with no parameters, then
 * the page and byte counts are printed and the bytes are written to TestOut.
 */
package ambience.rmlengine

import java.io.{ByteArrayOutputStream, File}
import java.nio.file._

import ambience.module.ConfigLoader
import com.alvator.arch.{CustomSysConfig, DefaultLogging, Elixir, IErrorHandler, MimeTypes, SystemConfig}
import com.alvator.arch.job.IJobLog
import com.alvator.data2.DataSourceManager
import com.alvator.data2.function.{IFunctionFactory, LocalFunctionFactory}
import com.alvator.mongodb.MongoDB
import com.alvator.property.IMasterPropertyList
import com.alvator.report2.raw.property.{IPropertyTypeList, MasterPropertyList, UiPropertyTypeList}
import com.alvator.report2.{IRenderFactory, RenderFactory, ReportEngine}
import com.typesafe.config.Config

object TestLauncher {
  val TestReport = "/ElixirSamples/Report/RML/Master-Detail Report.rml"

  val TestOut = "/tmp/test-master-detail.pdf"

  def main(args: Array[String]): Unit = {
    DefaultLogging.init()

    Elixir.registerInstance[Config](ConfigLoader.config)
    Elixir.registerInstance[SystemConfig](new CustomSysConfig(ConfigLoader.config))

    Elixir.register[MongoDB]
    Elixir.register[IPropertyTypeList, UiPropertyTypeList]
    Elixir.register[IMasterPropertyList, MasterPropertyList]
    // Unlike the DOCX test, this binding resolves data sources by name through AmbienceDSM.
    Elixir.register[DataSourceManager, AmbienceDSM]
    Elixir.register[IErrorHandler, AmbienceErrorHandler]
    Elixir.register[IRenderFactory, RenderFactory]
    Elixir.register[IFunctionFactory, LocalFunctionFactory]

    val baos = new ByteArrayOutputStream()
    val jobLog: IJobLog = ReportEngine.renderReport(
      TestReport, MimeTypes.PDF, baos, Map.empty[String, AnyRef], Map.empty)

    val bytes = baos.toByteArray

    println(s"Completed with ${jobLog.pageCount} pages in ${jobLog.byteCount} bytes")

    // Creates or overwrites the PDF at TestOut with the full rendered buffer.
    Files.write(new File(TestOut).toPath, bytes)

    println("Finished")
  }
}
