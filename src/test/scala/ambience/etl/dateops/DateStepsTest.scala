/*
 * Runs every date step in one chain through ChainErrors over two records. One is valid; the other
 * has d set to 2024-02-30 and s in ISO form instead of dd/MM/yyyy. Expected values that depend on
 * the current day are computed here with LocalDate.now. The bad record must pass on with today as
 * its only new field, and each bad value must appear in the logged errors.
 */
package ambience.etl.dateops

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonDocument, BsonInt32, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import java.time.temporal.ChronoUnit
import java.time.{LocalDate, Period}

class DateStepsTest {
  @Test def dateStepsRunInAChainAndABadDateIsLogged(): Unit = {
    val s = new ChainErrors
    val steps = List(
      "dateops.AddSubtract" -> """{"field": "d", "output": "plus1m", "amount": 1, "unit": "Months"}""",
      "dateops.AddSubtractField" -> """{"field": "d", "amountField": "n", "output": "plusN", "unit": "Days"}""",
      "dateops.Adjust" -> """{"field": "e", "output": "adj", "adjust": "YearDay", "year": 2023, "day": 1}""",
      "dateops.AgeInYears" -> """{"field": "d", "output": "age"}""",
      "dateops.DateDiffField" -> """{"field1": "d", "field2": "e", "output": "days", "unit": "Days"}""",
      "dateops.DateDiffsField" -> """{"field1": "d", "field2": "e", "output": "period"}""",
      "dateops.ExtractComponent" -> """{"field": "e", "output": "quarter", "component": "Quarter"}""",
      "dateops.FirstLast" -> """{"field": "d", "output": "lastOfQuarter", "first": false, "period": "Quarter"}""",
      "dateops.Format" -> """{"field": "e", "output": "text", "format": "d MMMM yyyy", "locale": "fr"}""",
      "dateops.Max" -> """{"field": "d", "value": "2024-02-01", "output": "max"}""",
      "dateops.MinField" -> """{"field1": "d", "field2": "e", "output": "min"}""",
      "dateops.PeriodElapsedFromDate" -> """{"field": "d", "output": "weeks", "unit": "Weeks"}""",
      "dateops.Standardize" -> """{"field": "s", "output": "iso", "format": "dd/MM/yyyy", "locale": ""}""",
      "dateops.Today" -> """{"output": "today"}""")
    // n is -2, so AddSubtractField moves d two days back.
    val out = s.server.runChain(s.user, steps, Document("d" -> "2024-01-31", "e" -> "2024-03-15", "s" -> "15/03/2024", "n" -> -2),
      Document("d" -> "2024-02-30", "s" -> "2024-03-15"))
    val d = LocalDate.of(2024, 1, 31)
    // Adding a month to 2024-01-31 clamps to 2024-02-29 in the leap year. From Jan 31 to Mar 15 is
    // 29 days to Feb 29 plus 15, giving 44 days or 1 month 15 days. March lies in quarter 1, which
    // ends on Mar 31. The fr locale gives mars.
    val expected = Map[String, BsonValue]("plus1m" -> BsonString("2024-02-29"), "plusN" -> BsonString("2024-01-29"),
      "adj" -> BsonString("2023-03-01"), "age" -> BsonInt32(Period.between(d, LocalDate.now).getYears), "days" -> BsonInt32(44),
      "period" -> BsonDocument("years" -> 0, "months" -> 1, "days" -> 15), "quarter" -> BsonInt32(1),
      "lastOfQuarter" -> BsonString("2024-03-31"), "text" -> BsonString("15 mars 2024"), "max" -> BsonString("2024-02-01"),
      "min" -> BsonString("2024-01-31"), "weeks" -> BsonInt64(ChronoUnit.WEEKS.between(d, LocalDate.now)),
      "iso" -> BsonString("2024-03-15"), "today" -> BsonString(LocalDate.now.toString))
    // Only the expected keys are read from the output, with a missing field as null, so the maps
    // are equal only when each step wrote its field.
    assertEquals(expected, expected.map((k, _) => k -> out.head.get[BsonValue](k).orNull))
    // the bad record goes on unchanged (but for today's date), its bad values logged
    assertEquals(Document("d" -> "2024-02-30", "s" -> "2024-03-15", "today" -> LocalDate.now.toString), out(1))
    // logged matches only the end of the message, after the chain position prefix.
    assertTrue(s.logged("Field:d is not a date (yyyy-MM-dd): 2024-02-30"), s.errors.toString)
    assertTrue(s.logged("Field:s is not a date (dd/MM/yyyy): 2024-03-15"), s.errors.toString)
  }
}
