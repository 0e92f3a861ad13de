/*
 * Immutable value record pairing an identifier and display name with chain strings.
 */
package ambience.scheduler

final case class ChainSet(id: String, name: String, chains: List[String])
