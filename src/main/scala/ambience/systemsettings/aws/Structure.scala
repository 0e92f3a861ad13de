package ambience
package systemsettings
package aws

/** An S3 bucket entry of the System Settings panel (stored by S3Route, read by the s3v2 ETL steps' Bucket). */
final case class Structure(
    _id: String,
    name: String,
    region: String,
    access: String,
    secret: String,
    bucket: String,
    path: String,
    roleArn: String,
    roleSessionName: String,
    stsServiceEndpoint: String,
    enabled: Boolean)
