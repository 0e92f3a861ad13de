package ambience.etl.string

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** The string steps as the etl module registers them, run in one chain through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StringStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("strings", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  @Test def eachStepAppliesItsRuleToTheRecords(): Unit = {
    val ldif = "version: 1\\ndn: cn=a,dc=x\\nmail: a@x\\nmail: b\\n @x\\n\\n# c\\ndn: cn=b\\ndescription:: aMOpbGxv\\n"
    val first = s"""{"s": "abcdef", "csv": "a,b,,c", "n": 5, "html": "<p>Hi <b>there</b></p>", "t": "xx--core--xx",
      "doc": "Ref S1234567D, S1234567A.", "ctl": "a\\tb\\u0001c", "arr": ["a", 1, true], "e1": "", "e2": "x", "f": "",
      "k1": "kitten", "k2": "sitting", "ldif": "$ldif"}"""
    val steps = List(
      "string.Count" -> """{"field": "csv", "value": ",", "output": "commas"}""",
      "string.Drop" -> """{"field": "s", "length": 2, "output": "drop"}""",
      "string.First" -> """{"field": "s", "length": 2, "output": "first"}""",
      "string.Last" -> """{"field": "s", "length": 2, "output": "last"}""",
      "string.Slice" -> """{"field": "s", "from": 1, "to": 3, "output": "slice"}""",
      "string.Slices" -> """{"field": "s", "widths": [1, 2, 10], "output": "slices"}""",
      "string.LeftPad" -> """{"field": "s", "length": 8, "pad": "*", "output": "lpad"}""",
      "string.RightPad" -> """{"field": "s", "length": 7, "output": "rpad"}""",
      "string.IndexOf" -> """{"field": "s", "value": "cd", "output": "idx"}""",
      "string.LastIndexOf" -> """{"field": "csv", "value": ",", "output": "lidx"}""",
      "string.Extract" -> """{"field": "doc", "regex": "S(\\d+)", "group": 1, "output": "digits"}""",
      "string.ExtractFromHTML" -> """{"field": "html", "output": "text"}""",
      "string.ExtractFromMarkers" -> """{"field": "t", "start": "--", "end": "--", "output": "marked"}""",
      "string.ExtractNRIC" -> """{"field": "doc", "output": "nrics"}""",
      "string.Replace" -> """{"field": "csv", "value": ",", "replacement": ";", "output": "semi"}""",
      "string.ReplaceRegExp" -> """{"field": "s", "regex": "([ace])", "replacement": "<$1>", "output": "tagged"}""",
      "string.TrimRegExp" -> """{"field": "t", "regex": "x|-"}""",
      "string.RemoveControlCharacters" -> """{"field": "ctl"}""",
      "string.Substitute" -> """{"template": "${s}/${n}/${none}", "output": "sub"}""",
      "string.Join" -> """{"field": "arr", "separator": "|", "output": "joined"}""",
      "string.Split" -> """{"field": "csv", "separator": ",", "output": "parts"}""",
      "string.Merge" -> """{"fields": ["s", "n", "none"], "separator": "-", "output": "merged"}""",
      "string.RemoveEmptyStrings" -> """{"fields": "e.*"}""",
      "string.Similarity" -> """{"field1": "k1", "field2": "k2", "output": "sim"}""",
      "string.DecodeLDIF" -> """{"field": "ldif", "output": "entries"}""",
      "string.Accumulate" -> """{"field": "s", "separator": "+", "output": "acc"}""")
    val out = server.runChain(user, steps, Document(first), Document("""{"s": "gh"}"""))
    val expected = Document(first) - "e1" ++ Document(s"""{"commas": 3, "drop": "cdef", "first": "ab", "last": "ef",
      "slice": "bc", "slices": ["a", "bc", "def"], "lpad": "**abcdef", "rpad": "abcdef ", "idx": 2, "lidx": 4,
      "digits": "1234567", "text": "Hi there", "marked": "core", "nrics": ["S1234567D"], "semi": "a;b;;c",
      "tagged": "<a>b<c>d<e>f", "t": "core", "ctl": "abc", "sub": "abcdef/5/", "joined": "a|1|true",
      "parts": ["a", "b", "", "c"], "merged": "abcdef-5", "sim": ${1 - 3.0 / 7},
      "entries": [{"dn": "cn=a,dc=x", "mail": ["a@x", "b@x"]}, {"dn": "cn=b", "description": "h\\u00e9llo"}],
      "acc": "abcdef"}""")
    assertEquals(expected, out.head)
    assertEquals(BsonString("abcdef+gh"), out(1)("acc"))
  }
}
