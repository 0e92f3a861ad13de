package ambience.etl
package gis

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import com.alvator.arch.{Elixir, LogMessage, SystemConfig}
import com.maxmind.geoip.LookupService
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/**
 * The two-letter country code of the IP address (v4 or v6) in the record's field, into output, from the GeoIP
 * country databases that `elixir.data.geoip` names (ipv4, ipv6). An address the database does not know leaves the
 * record unchanged; a database that cannot be read is logged and the record passes with "error".
 */
object IPCountryLookup extends InfoStep[IPCountryLookup.Info](IPCountryLookup.Info())(deriveCodec):
  case class Info(field: String = "ip", output: String = "country")
  val stepType: ETLStepType = ETLStepType("gis.IPCountryLookup")

  private lazy val geoip = Elixir.get[SystemConfig].config.getConfig("elixir.data.geoip")
  private lazy val v4 = new LookupService(geoip.getString("ipv4"), LookupService.GEOIP_MEMORY_CACHE)
  private lazy val v6 = new LookupService(geoip.getString("ipv6"), LookupService.GEOIP_MEMORY_CACHE)

  def country(ip: String): Option[String] =
    Option(if ip.contains(':') then v6.getCountryV6(ip) else v4.getCountry(ip)).map(_.getCode).filterNot(_ == "--")

  def items(i: Info) = List(text("field", "IP Address Field", i.field), text("output", "Output Field", i.output))
  def flow(cxt: Builder.Context, i: Info) = _.mapEval { doc =>
    BsonETL.getString(doc, i.field).fold(Task.now(doc)) { ip =>
      Task(country(ip.getValue).fold(doc)(c => BsonETL.put(doc, InfoStep.out(i.field, i.output), BsonString(c))))
        .onErrorHandleWith(ex => cxt.logRecord(Builder.withError(doc, s"$ex"), LogMessage.Error(s"${stepType.id}: $ex")))
    }
  }
