/*
 * Provides the base for S3 ETL steps and the S3 client factory they use. A step's JSON decodes
 * into Info, and keys it lacks take their defaults. build hands that Info to the subclass's run,
 * and the panel methods show and save the same settings. param swaps named settings for record
 * values, and client lends a direct or role-assuming S3 client to a callback.
 */
package ambience.etl.s3

import ambience.etl.s3.AssumeRoleHelper.{STSConfig, STSEndpointConfig, STSRegionConfig}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.bootstrap.*
import ambience.etl.serverui.PanelBuilder
import com.alvator.arch.{ARM, Elixir, LoggingHelper2, SystemConfig}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import software.amazon.awssdk.services.s3.S3ClientBuilder

import java.net.URI
import scala.annotation.targetName
import scala.util.Try
import software.amazon.awssdk.auth.credentials.{AwsCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

/**
 * The base of the s3 steps: their settings (Info) name the record fields holding the region, keys, bucket and path
 * (a name no field of the record holds is taken as the value itself); run does the step's work on each record.
 */
abstract class S3Builder extends PanelBuilder {
  type Info = S3Builder.Info

  /**
   * Subclasses override these flags to choose which optional items buildPanel adds after the
   * standard ones; by default only Expiry is shown.
   */
  val hasMime: Boolean = false
  val hasExpiry: Boolean = true
  val hasFile: Boolean = false

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step, _); on success, run is partially
    // applied, and the resulting record-stream function is the flow.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    // Undecodable settings fall back to the defaults, so the panel still opens and shows the
    // default field names.
    val info = step.json.as[Info].getOrElse(S3Builder.Info())
    Panel(S3Builder.buildStandardPanelItems(info) ++
      Option.when(hasFile)(PanelItem.text("file", "File Field", info.file)) ++
      Option.when(hasMime)(PanelItem.text("mimeType", "MimeType Field", info.mimeType)) ++
      Option.when(hasExpiry)(PanelItem.text("expiry", "Expiry", info.expiry)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // When the results fail to decode as Info, the failure's message is returned; otherwise the
    // step's JSON is replaced by the re-encoded settings.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  /** The settings with each named field's value from the record. */
  @targetName("paramOf")
  def param(doc: ETLRecord, info: Info): Info = param(doc)(info)

  def param(doc: ETLRecord)(info: Info): Info = {
    // Example: with bucket "bkt" and a record holding bkt = "my-bucket", bucket becomes
    // "my-bucket". If that field is absent or not a string, "bkt" itself is kept. roleArn,
    // roleSessionName, stsServiceEndpoint and expiry are never looked up.
    def value(name: String) = BsonETL.get(doc, name).collect { case s: BsonString => s.getValue }.getOrElse(name)
    info.copy(region = value(info.region), access = value(info.access), secret = value(info.secret),
      bucket = value(info.bucket), path = value(info.path), file = value(info.file), mimeType = value(info.mimeType))
  }
}

// This object creates S3 clients and the standard AWS panel items

object S3Builder extends LoggingHelper2 with Serializable {
  final case class Info(region: String = "region", access: String = "access", secret: String = "secret",
                        bucket: String = "bucket", path: String = "path", roleArn: String = "", roleSessionName: String = "",
                        stsServiceEndpoint: String = "", mimeType: String = "mimeType", expiry: String = "", file: String = "file")
    extends AWSInfo

  object Info {
    /**
     * The incoming object is deep-merged over the encoded defaults before decoding, so missing
     * keys take their defaults: {"bucket":"b"} gives bucket b and region "region".
     */
    given Decoder[Info] = deriveDecoder[Info].prepare(_.withFocus(Info().asJson(using deriveEncoder[Info]).deepMerge))
    given Encoder[Info] = deriveEncoder
  }

  /** The S3 service: the endpoint of the setting ambience.aws.s3.endpoint (path-style) when it is set, else AWS. */
  lazy val endpoint: Option[String] =
    // A missing setting throws inside Try and an empty one is filtered out, and both give None.
    // Because it is lazy, the config is read once, on first use.
    Try(Elixir.get[SystemConfig].config.getString("ambience.aws.s3.endpoint")).toOption.filter(_.nonEmpty)

  def clientBuilder(): S3ClientBuilder = {
    val b = S3Client.builder()
    // Path-style addressing puts the bucket in the URL path instead of the host name.
    endpoint.foreach(e => b.endpointOverride(URI.create(e)).forcePathStyle(true))
    b
  }

  def buildStandardPanelItems(info: AWSInfo): List[Panel.Item] = {
    val regionField: Panel.Item = PanelItem.text("region", "Region Field", info.region)
    val accessField: Panel.Item = PanelItem.text("access", "Access Id Field", info.access)
    val secretField: Panel.Item = PanelItem.text("secret", "Secret Field", info.secret)
    val bucketField: Panel.Item = PanelItem.text("bucket", "Bucket Field", info.bucket)
    val pathField: Panel.Item =   PanelItem.text("path", "Path Field", info.path)

    val roleArn: Panel.Item = PanelItem.text("roleArn", "Role ARN", info.roleArn)
    val roleSessionName: Panel.Item = PanelItem.text("roleSessionName", "Session Name", info.roleSessionName)
    val stsServiceEndpoint: Panel.Item = PanelItem.text("stsServiceEndpoint", "STS Endpoint", info.stsServiceEndpoint)

    List(regionField, accessField, secretField, bucketField, pathField, roleArn, roleSessionName, stsServiceEndpoint)
  }

  def client[T](info: AWSInfo)(fn: S3Client => T): T = {
    // A non-empty roleArn selects the role-assuming client; the default empty roleArn uses the
    // keys directly.
    if (info.roleArn.nonEmpty) {
      this.assumeClient(info.region, info.creds, info.roleArn, info.roleSessionName, info.stsServiceEndpoint, fn)
    } else {
      this.directClient(info.region, info.creds, fn)
    }
  }

  def directClient[T](regionName: String, credentials: AwsCredentials, fn: S3Client => T): T = {
    log.info("direct client")

    val region: Region = Region.of(regionName)
    val credsProvider = StaticCredentialsProvider.create(credentials)
    ARM.run { arm =>
      val s3: S3Client = arm.manage(
        clientBuilder().region(region).credentialsProvider(credsProvider).build()
      )
      fn(s3)
    }
  }

  def assumeClient[T](regionName: String, creds: AwsCredentials, roleArn: String, roleSessionName: String,
                      serviceEndpoint: String,
                      fn: S3Client => T): T = {
    log.info("assume client " + roleArn)

    val region: Region = Region.of(regionName)
    // A blank or whitespace-only endpoint uses the regional STS service; any other value is passed
    // on as an explicit endpoint URL.
    val stsConfig: STSConfig = if (serviceEndpoint.trim.isEmpty) STSRegionConfig(region) else STSEndpointConfig(region, serviceEndpoint)
    val roleRequest = AssumeRoleRequest.builder
      .roleArn(roleArn)
      .roleSessionName(roleSessionName)
      .build()

    ARM.run { arm =>
      val client: StsClient = arm.manage(AssumeRoleHelper.buildSts(creds, stsConfig))
      // The STS client signs with the base keys. The provider uses that client to assume roleArn,
      // and the S3 client gets its credentials from the provider. All three are registered with
      // arm.
      val provider = arm.manage(
        StsAssumeRoleCredentialsProvider.builder
          .stsClient(client)
          .refreshRequest(roleRequest)
          .build()
      )
      val s3 = arm.manage(
        clientBuilder()
          .credentialsProvider(provider)
          .region (region)
          .build()
      )
      fn(s3)
    }
  }
}
