/*
 * Wraps the JDK Base64 codecs: Standard uses the standard alphabet, URL the URL-safe one, and each
 * holds one shared encoder and decoder.
 */
package com.alvator.coredata

import java.util.{ Base64 => JBase64 }

object Base64 {

  object Standard {
    private val encoder = JBase64.getEncoder
    private val decoder = JBase64.getDecoder
    def encodeToString(bytes: Array[Byte]): String = encoder.encodeToString(bytes)
    /**
     * Input with characters outside the alphabet throws IllegalArgumentException.
     */
    def decode(s: String): Array[Byte] = decoder.decode(s)
  }

  object URL {
    private val encoder = JBase64.getUrlEncoder
    private val decoder = JBase64.getUrlDecoder
    def encodeToString(bytes: Array[Byte]): String = encoder.encodeToString(bytes)
    def decode(s: String): Array[Byte] = decoder.decode(s)
  }

}
