/*
 * Builds AWS credentials for a bucket from stored secrets and lends an S3 client to a
 * caller-supplied function, using either those credentials directly or a role assumed through STS.
 * Callers first get credentials from credentials or systemCredentials, then pass them to client,
 * which picks directClient or assumeClient depending on whether the bucket has a role ARN. The S3
 * client and any STS objects are created inside ARM.run and registered with arm.manage for the
 * call to fn, and failures come back as a Left LogMessage.
 */
package ambience.etl.s3v2

import ambience.api._
import ambience.module._
import ambience.etl.s3v2.AssumeRoleHelper.{STSEndpointConfig, STSRegionConfig}
import com.alvator.arch.{ARM, Crypt, Elixir, LogMessage}
import com.alvator.arch.LogMessage.{Error, ErrorEx, Info}
import monix.eval._

import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, AwsCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.NoSuchKeyException
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

object S3Logic extends com.alvator.arch.LoggingHelper2   {

  lazy val secretsAPI = Elixir.get[Secrets]

  def credentials(user: UserDB.User, b: Bucket) : Task[Either[LogMessage,AwsCredentials]] = {
    secretsAPI.getSecret(user, b.secret) map {
      // Both the bucket's access key and the stored secret value go through
      // Crypt.encPrefixDecrypt. A missing secret gives a Left inside a successful Task, not a
      // failed Task.
      case Some(esecret) => Right(AwsBasicCredentials.create(Crypt.encPrefixDecrypt(b.access),Crypt.encPrefixDecrypt(esecret.value)))
      case None          => Left(Error("Secret " + b.secret + " not available"))
    }
  }

  def systemCredentials(b: Bucket) : Task[Either[LogMessage,AwsCredentials]] = {
    // Same as credentials, but looks the secret up with getSystemSecret, without a user.
    secretsAPI.getSystemSecret(b.secret) map {
      case Some(esecret) => Right(AwsBasicCredentials.create(Crypt.encPrefixDecrypt(b.access),Crypt.encPrefixDecrypt(esecret.value)))
      case None          => Left(Error("Secret " + b.secret + " not available"))
    }
  }

  /**
   * The catch covers errors from both building the client and running fn. A NoSuchKeyException
   * becomes an Info-level Left, and any other Exception becomes an ErrorEx Left.
   */
  def client[T](b: Bucket, creds: AwsCredentials)(fn: S3Client => T) : Either[LogMessage,T] = {
    try {
      if (b.roleArn.nonEmpty) {
        Right(assumeClient(b.region, creds, b.roleArn, b.roleSessionName, b.stsServiceEndpoint)(fn))
      }
      else {
        Right(directClient(b.region, creds)(fn))
      }
    }
    catch {
      case ex: NoSuchKeyException => Left(Info(s"AWS client NoSuchKey: $ex"))
      case ex: Exception          => Left(ErrorEx(s"AWS client exception: $ex", ex))
    }
  }

  def directClient[T](regionName: String, credentials: AwsCredentials)(fn: S3Client => T) : T = {
    log.info("direct client")

    val region = Region.of(regionName)
    val credsProvider = StaticCredentialsProvider.create(credentials)

    ARM.run { arm =>
           val s3 = arm.manage(ambience.etl.s3.S3Builder.clientBuilder().region(region).credentialsProvider(credsProvider).build)
           fn(s3)
    }
  }

  def assumeClient[T](regionName: String, creds: AwsCredentials, roleArn: String, roleSessionName: String, serviceEndpoint: String)(fn: S3Client => T) : T = {
    log.info("assume client " + roleArn);

    val region = Region.of(regionName)
    // An endpoint that is empty or only whitespace falls back to region-based STS settings;
    // otherwise the given endpoint is used with the region.
    val stsConfig = if (serviceEndpoint.trim().isEmpty()) STSRegionConfig(region) else STSEndpointConfig(region, serviceEndpoint)

    val roleRequest = AssumeRoleRequest.builder
      .roleArn(roleArn)
      .roleSessionName(roleSessionName)
      .build

    ARM.run { arm =>
      // The order matters: the STS client feeds the assume-role provider, and the provider feeds
      // the S3 client. Because all three are managed by arm, fn should not keep the client after
      // it returns.
      val client = arm.manage(AssumeRoleHelper.buildSts(creds, stsConfig))
      val provider = arm.manage(StsAssumeRoleCredentialsProvider.builder()
                                  .stsClient(client)
                                  .refreshRequest(roleRequest)
                                  .build())
      val s3 = arm.manage(ambience.etl.s3.S3Builder.clientBuilder().credentialsProvider(provider).region(region).build())
      fn(s3)
    }
  }
}
