/*
 * Immutable name-value string pair; both fields are optional when constructing, with case-class
 * equality and copy.
 */
package ambience
package etl
package rest

final case class HeaderInfo(name:String="",value:String="")
