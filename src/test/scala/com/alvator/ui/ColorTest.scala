/*
 * Checks that Color parses hex (six or three digits, any case, surrounding spaces), rgb() and
 * named colors into lowercase six-digit hex, and returns None for out-of-range, wrong-length or
 * unknown input.
 */
package com.alvator.ui

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ColorTest {

  @Test def parsesTheUploadedFormsToHex(): Unit = {
    assertEquals(Some("#1a2b3c"), Color("#1A2B3C").map(_.toHexString))
    assertEquals(Some("#aabbcc"), Color(" #abc ").map(_.toHexString))
    assertEquals(Some("#ff8000"), Color("rgb(255, 128, 0)").map(_.toHexString))
    assertEquals(Some("#008080"), Color("Teal").map(_.toHexString))
    assertEquals(None, Color("rgb(256,0,0)"))
    assertEquals(None, Color("#12345"))
    assertEquals(None, Color("blurple"))
  }
}
