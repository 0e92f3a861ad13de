package ambience.etl.s3

import ambience.etl.s3.AssumeRoleHelper.{STSConfig, STSEndpointConfig, STSRegionConfig}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.{ARM, LoggingHelper2}
import software.amazon.awssdk.auth.credentials.{AwsCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

// This object creates S3 clients and the standard AWS panel items

object S3Builder extends LoggingHelper2 with Serializable {
  /**
   * Field keys match the AWSInfo member names; the secret appears as a plain text item holding its
   * stored value.
   */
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

  def client[T](info: AWSInfo, fn: S3Client => T): T = {
    // Any non-empty roleArn, even whitespace only, selects role assumption; the base credentials
    // are then used only to call STS.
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
        S3Client.builder().region(region).credentialsProvider(credsProvider).build()
      )
      fn(s3)
    }
  }

  def assumeClient[T](regionName: String, creds: AwsCredentials, roleArn: String, roleSessionName: String,
                      serviceEndpoint: String,
                      fn: S3Client => T): T = {
    log.info("assume client " + roleArn)

    val region: Region = Region.of(regionName)
    // A blank or whitespace-only endpoint falls back to the regional STS client; anything else
    // must be a valid URI.
    val stsConfig: STSConfig = if (serviceEndpoint.trim.isEmpty) STSRegionConfig(region) else STSEndpointConfig(region, serviceEndpoint)
    val roleRequest = AssumeRoleRequest.builder
      .roleArn(roleArn)
      .roleSessionName(roleSessionName)
      .build()

    // Build order matters: the STS client precedes the provider that refreshes through it, which
    // precedes the S3 client using it.
    ARM.run { arm =>
      val client: StsClient = arm.manage(AssumeRoleHelper.buildSts(creds, stsConfig))
      // Every refresh reuses roleRequest, so the same session name is sent each time.
      val provider = arm.manage(
        StsAssumeRoleCredentialsProvider.builder
          .stsClient(client)
          .refreshRequest(roleRequest)
          .build()
      )
      val s3 = arm.manage(
        S3Client.builder
          .credentialsProvider(provider)
          .region (region)
          .build()
      )
      fn(s3)
    }
  }
}
