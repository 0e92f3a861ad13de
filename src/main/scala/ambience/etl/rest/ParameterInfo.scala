/*
 * Immutable name-value string pair, shaped exactly like HeaderInfo but a distinct type.
 */
package ambience
package etl
package rest

final case class ParameterInfo(name:String="",value:String="")
