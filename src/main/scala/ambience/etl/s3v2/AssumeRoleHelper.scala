package ambience.etl.s3v2

/** The s3v2 steps build their STS clients with the secrets package's helper. */
val AssumeRoleHelper: ambience.secrets.AssumeRoleHelper.type = ambience.secrets.AssumeRoleHelper
