package com.alvator.arch.util

object ByteUtil {
  /** Lower-case hex, two digits a byte. */
  def toHex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 0xff}%02x").mkString
}
