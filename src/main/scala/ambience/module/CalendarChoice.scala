package ambience.module

import java.util.{Calendar, Locale}

import com.alvator.webserver.I18N.Language

import scala.util.Try

/** The calendar a language's users expect ("gregory", "buddhist" for th-TH, "japanese" for ja-JP-u-ca-japanese, ...). */
object CalendarChoice {

  def getCalendar(language: Language): String =
    Try(Calendar.getInstance(Locale.forLanguageTag(language.value)).getCalendarType).getOrElse("gregory")
}
