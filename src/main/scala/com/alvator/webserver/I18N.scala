/*
 * Picks a request's language and serves localized text built from resource bundles. The language
 * comes from the elx-i18n cookie when its value is well formed, otherwise from the Accept-Language
 * entry with the highest quality. The lookup partial function maps template names to text
 * direction, the language tag, or a JSON object of bundle strings. Each i18n: name gets one I18N
 * instance, and each instance caches its JSON per list of resolved bundle locales.
 */
package com.alvator.webserver

import java.util
import java.util.concurrent.ConcurrentHashMap

import io.circe.syntax._

import scala.jdk.CollectionConverters._
import scala.collection.concurrent

import com.alvator.gravity.GravityRequest

import scala.util.{Failure, Success, Try => UTry}

import com.alvator.arch._

object I18N extends LoggingHelper2 {

  final case class Language(value : String) extends AnyVal

  def getAcceptLanguage(request : GravityRequest) : Language =
    // The cookie takes precedence, so the header is parsed only when the cookie is absent or holds
    // other characters.
    getValidElxI18N(request) getOrElse {
      val acceptLanguage = request.headers.get("Accept-Language")
      parseAcceptLanguage(acceptLanguage)
    }

  def getValidElxI18N(request : GravityRequest) : Option[Language] = {
    for {
      cookie <- request.cookies.get("elx-i18n")
      lang <- buildLanguage(cookie.value)
    } yield lang
  }

  def buildLanguage(s : String) : Option[Language] =
    // An empty value passes because forall holds vacuously, giving the empty language.
    if (s.forall(isValidLangChar)) Some(Language(s)) else None

  def isValidLangChar(ch : Char) : Boolean =
    ch.isDigit || ch.isLetter || ch == '-'

  /**
   * Names matching no case are undefined here, so callers can test isDefinedAt first.
   */
  def lookup(lang : Language) : PartialFunction[String, String] = {
    case "i18n-dir" => getDir(lang)
    case "i18n-lang" => lang.value
    case name if name.startsWith("i18n:") => getCache(name).getLookupMap(lang)
  }

  def getDir(lang : Language) : String =
    if (RTL.isRTL(lang)) "rtl" else "ltr"

  final case class Preference(language : Language, quality : Float)

  def parseAcceptLanguage(acceptLanguage : Option[String]) : Language = {
    import Ordering.Float.TotalOrdering
    acceptLanguage match {
      // For "en;q=0.8,fr", fr gets 1.0 and en 0.8, so sorting ascending and taking the last entry
      // picks fr.
      case Some(s) => s.split(",")
        .flatMap(buildPreference)
        .toVector
        .sortBy(p => p.quality)
        .lastOption
        .getOrElse(Default).language
      case None => Default.language
    }
  }

  val EmptyLanguage = Language("")

  private val Default = Preference(EmptyLanguage, 0)

  private def buildPreference(s : String) : Option[Preference] = {
    s.indexOf(";") match {
      // Without a semicolon the quality is 1.0; "de;q=0.5" splits at index 2 into de with 0.5, and
      // a q value that does not convert drops the entry.
      case i if i < 0 => Some(Preference(Language(s.trim), 1.0f))
      case i => s.substring(i + 1).stripPrefix("q=").toOptFloat.map(q =>
        Preference(Language(s.substring(0, i).trim), q))
    }
  }


  def getLocale(lang : Language) : java.util.Locale = {
    // The empty language falls back to the JVM default locale.
    if (lang.equals(EmptyLanguage)) {
      java.util.Locale.getDefault()
    }
    else {
      java.util.Locale.forLanguageTag(lang.value)
    }
  }

  /**
   * Used in place of a bundle that fails to load, so it adds no keys.
   */
  lazy val EmptyResourceBundle = new util.ResourceBundle {
    override def handleGetObject(key: String): AnyRef = null

    override def getKeys: util.Enumeration[String] = new util.Enumeration[String] {
      override def hasMoreElements: Boolean = false

      override def nextElement(): String = throw new IllegalStateException("No elements!")
    }
  }

  private def getCache(name : String): I18N = i18nCache.getOrElseUpdate(name, new I18N(name))
  private val i18nCache: concurrent.Map[String, I18N] = new ConcurrentHashMap[String, I18N]().asScala
}

class I18N(name : String) {
  import I18N.{Language, _}
  require(name.startsWith("i18n:"), s"Name $name must start with i18n:")

  val bundles =
    // For "i18n:a,b" this gives List("i18n/a", "i18n/b").
    name.stripPrefix("i18n:").split(",").map("i18n/" + _).toList

  def getLookupMap(lang : Language) = {
    val resolved = bundles.map(bundle => lookupMap(bundle, lang))
    // Languages that resolve to the same bundle locales share one cached JSON string.
    rbCache.getOrElseUpdate(resolved.map(_.getLocale), buildRBString(resolved))
  }

  private def buildRBString(resolved : List[java.util.ResourceBundle]) = {
    // Collects every key of every bundle; on duplicate keys, toMap keeps the value from the later bundle.
    val fullMap = resolved.flatMap { rb =>
      rb.keySet().asScala.map(s => s -> rb.getString(s))
    }.toMap

    fullMap.asJson.noSpaces intern
  }

  private def lookupMap(bundleName : String, lang : Language) = {
    val locale = getLocale(lang)
    UTry(java.util.ResourceBundle.getBundle(bundleName, locale)) match {
      case Success(rb) => rb
      case Failure(ex) =>
        log.error(s"Bundle error in lookupMap($bundleName,${lang.value}): $ex")
        // The failure is logged and the lookup continues without that bundle's keys.
        EmptyResourceBundle
    }
  }

  private val rbCache : concurrent.Map[List[java.util.Locale], String] =
    new ConcurrentHashMap[List[java.util.Locale], String]().asScala
}
