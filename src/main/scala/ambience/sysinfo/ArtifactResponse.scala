/*
 * Immutable response holding a string field named now alongside a list of ArtifactInfo records.
 */
package ambience.sysinfo

final case class ArtifactResponse(now: String, artifacts: List[ArtifactInfo])
