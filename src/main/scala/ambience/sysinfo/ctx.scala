package ambience.sysinfo

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** The JSON naming of the sysinfo replies (their derived codecs take it). */
given Configuration = ambience.SysInfo.Reply.configuration

/** The encoders of the sysinfo module's replies. */
object ctx {
  implicit val artifactInfoEncoder: Encoder[ArtifactInfo] = ConfiguredEncoder.derived
  implicit val artifactResponseEncoder: Encoder[ArtifactResponse] = ConfiguredEncoder.derived
  implicit val issueResponseEncoder: Encoder[IssueResponse] = ConfiguredEncoder.derived
}
