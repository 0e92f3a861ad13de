/*
 * Builds STS clients from fixed credentials or a credentials provider, aimed at a region and
 * optionally a custom endpoint. The credentials overload wraps the credentials in a static
 * provider and then picks one of the two provider overloads by the config case.
 */
package ambience.secrets

import java.net.URI

import software.amazon.awssdk.auth.credentials._
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient

/** Methods to help building a client using AssumeRole. */
object AssumeRoleHelper {

  /**
   * Sealed, so the match in buildSts covers both config cases.
   */
  sealed trait STSConfig

  final case class STSRegionConfig(region: Region) extends STSConfig

  final case class STSEndpointConfig(region: Region, serviceEndpoint: String) extends STSConfig

  /** Builder for STSClient. */
  def buildSts(creds: AwsCredentials, stsConfig: STSConfig): StsClient = {
    // The same credentials serve every call this client makes.
    val cp: StaticCredentialsProvider = StaticCredentialsProvider.create(creds)
    stsConfig match {
      case STSRegionConfig(region) => buildSts(cp, region)
      case STSEndpointConfig(region, serviceEndpoint) =>
        buildSts(cp, region, serviceEndpoint)
    }
  }

  /** Builder for STSClient. */
  def buildSts(
      cp: AwsCredentialsProvider,
      region: Region
  ): StsClient =
    StsClient
      .builder()
      .credentialsProvider(cp)
      .region(region)
      .build()

  /** Builder for STSClient. */
  def buildSts(
      cp: AwsCredentialsProvider,
      region: Region,
      serviceEndpoint: String
  ): StsClient =
    // A malformed serviceEndpoint makes new URI throw before any client is built.
    StsClient
      .builder()
      .credentialsProvider(cp)
      .region(region)
      .endpointOverride(new URI(serviceEndpoint))
      .build()
}
