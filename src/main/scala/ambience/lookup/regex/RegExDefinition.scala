/*
 * Immutable record holding a name, a value and three test strings, compared by field values.
 */
package ambience.lookup.regex

final case class RegExDefinition(
    name: String,
    value: String,
    test1: String,
    test2: String,
    test3: String
)
