/*
 * Small pivot helpers for placeholder substitution and span clamping.
 */
package com.alvator.pivot

object Util {
  /**
   * Keys are applied in map order, so later keys also rewrite earlier replacements.
   */
  def substitute(value: String, substitutionMap: Map[String, String]): String = substitutionMap.keys.fold(value) {
          case (output: String, attr: String) => output.replace(attr, substitutionMap.getOrElse(attr, ""))
      }

  def safeSpan(span: Int): Int = if (span < 1) 1 else span
}
