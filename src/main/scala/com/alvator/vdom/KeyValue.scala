/*
 * Attribute and style entries hold optional values, and unset keeps the key while setting the
 * value to None.
 */
package com.alvator.vdom

final case class AttrKey(name: String, namespace: Option[String] = None)

final case class KeyValue(key: AttrKey, value: Option[String]) {
  def unset = {
    copy(value = None)
  }
}

final case class StyleValue(key: String, value: Option[String]) {
  def unset = {
    copy(value = None)
  }
}
