/*
 * Value-class wrapper for element keys, compared by string value.
 */
package com.alvator.vdom

final case class VKey(value: String) extends AnyVal
