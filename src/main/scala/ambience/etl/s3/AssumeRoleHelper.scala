/*
 * Builds STS clients from fixed credentials. STSConfig chooses between the SDK's regional STS
 * endpoint and an explicit endpoint URL, and buildSts dispatches to the matching builder.
 */
package ambience.etl.s3

import java.net.URI

import software.amazon.awssdk.auth.credentials.{AwsCredentials, AwsCredentialsProvider, StaticCredentialsProvider}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient

object AssumeRoleHelper {
  sealed trait STSConfig
  case class STSRegionConfig(region: Region) extends STSConfig
  case class STSEndpointConfig(region: Region, serviceEndpoint: String) extends STSConfig

  /**
   * Wraps the given credentials in a static provider, so the STS client signs every request with
   * these same keys.
   */
  def buildSts(creds: AwsCredentials, stsConfig: STSConfig): StsClient = {
    val cp = StaticCredentialsProvider.create(creds)
    stsConfig match {
      case STSRegionConfig(region) => this.buildSts(cp, region)
      case STSEndpointConfig(region, serviceEndpoint) => this.buildSts(cp, region, serviceEndpoint)
    }
  }

  def buildSts(cp: AwsCredentialsProvider, region: Region): StsClient = {
    StsClient.builder()
      .credentialsProvider(cp)
      .region(region)
      .build()
  }

  def buildSts(cp: AwsCredentialsProvider, region: Region, serviceEndpoint: String): StsClient = {
    StsClient.builder()
      .credentialsProvider(cp)
      .region(region)
      .endpointOverride(new URI(serviceEndpoint))
      .build()
  }
}
