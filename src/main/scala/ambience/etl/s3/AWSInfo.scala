/*
 * Describes an S3 location with its keys and optional role settings; creds passes the stored
 * access and secret through Crypt.encPrefixDecrypt and builds basic AWS credentials from them.
 */
package ambience.etl.s3

import com.alvator.arch.Crypt
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, AwsCredentials}

trait AWSInfo {
  def region: String
  def access: String
  def secret: String
  def bucket: String
  def path: String
  def roleArn: String
  def roleSessionName: String
  def stsServiceEndpoint: String

  def creds: AwsCredentials =
    AwsBasicCredentials.create(Crypt.encPrefixDecrypt(this.access),
      Crypt.encPrefixDecrypt(this.secret))

  def location: String = this.region + " " + bucket + "/" + path
}
