/*
 * Reports whether a locale or language is right-to-left by prefix-matching its tag against a
 * configured set.
 */
package com.alvator.webserver

import java.util.Locale

import scala.jdk.CollectionConverters._

import com.alvator.arch.Elixir
import com.typesafe.config.Config

object RTL {

  import I18N.Language

  def isRTL(locale: Locale): Boolean = {
    val s = locale.toLanguageTag()
    // Prefix matching means an entry ar also matches ar-EG.
    RTLLocales exists s.startsWith
  }

  def isRTL(lang: Language): Boolean = RTLLocales exists lang.value.startsWith

  lazy val RTLLocales = Elixir.get[Config].getStringList("elixir.i18n.rtl-locales").asScala.toSet
}
