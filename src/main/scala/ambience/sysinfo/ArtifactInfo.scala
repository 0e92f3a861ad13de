/*
 * Immutable record giving a collection name its item count, checksum string and last-modified
 * number.
 */
package ambience.sysinfo

final case class ArtifactInfo(collection: String, count: Int, checksum: String, lastModified: Long)
