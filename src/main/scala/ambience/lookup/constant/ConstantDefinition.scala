/*
 * Immutable record pairing a name with a JSON-formatted string, compared by field values.
 */
package ambience.lookup.constant

final case class ConstantDefinition(
    name: String,
    jsonString: String
)
