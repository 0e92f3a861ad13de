/*
 * Builds Panel.Item values, one method per widget kind. Each method pairs a kind constant from
 * Panel with the id, the label and a setup case class that circe's automatic derivation encodes to
 * JSON. Some builders also deepMerge an object of optional flags onto that setup. A flag that is
 * false adds nothing, so the setup JSON carries only the flags that are set. No state is kept, so
 * each call stands alone.
 */
package ambience.etl.serverui

import ambience.panel.Panel
import ambience.panel.Panel._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

// Panel item constructors, with somewhat more convenient signatures
object PanelItem {
  def text(id: String, label: String, value: String,
            choices: List[String] = Nil): Panel.Item =
    // choices defaults to Nil, so a plain text item still encodes an empty choices array in its
    // setup.
    Panel.Item(Text, id, label, TextSetup(value, choices).asJson)

  def password(id: String, label: String, value: String): Panel.Item =
    Panel.Item(Password, id, label, PasswordSetup(value).asJson)

  def textList(id: String, label: String, values: List[String]): Panel.Item =
    Panel.Item(TextList, id, label, TextListSetup(values).asJson)

  def integer(id: String, label: String, value: Int,
              negative: Boolean = false, autoFocus: Boolean = false, editable: Boolean = true): Panel.Item =
    // autoFocus is added as true only when set. editable defaults to true and is written only when
    // false. For example, integer("n", "N", 5, editable = false) yields the IntegerSetup JSON plus
    // "editable": false, with no autoFocus field.
    Panel.Item(Integer, id, label, IntegerSetup(value, negative).asJson
      .deepMerge(flags("autoFocus" -> autoFocus)).deepMerge(if (editable) Json.obj() else Json.obj("editable" -> Json.False)))

  def long(id: String, label: String, value: String,
            negative: Boolean = false): Panel.Item =
    // The value stays a String and goes to LongSetup unchanged; no number parsing happens here,
    // and the same holds for double and decimal128.
    Panel.Item(Long, id, label, LongSetup(value, negative).asJson)

  def integerList(id: String, label: String, values: List[Int]): Panel.Item =
    Panel.Item(IntegerList, id, label, IntegerListSetup(values).asJson)

  def double(id: String, label: String, value: String,
            negative: Boolean = false, mandatory: Boolean = false): Panel.Item =
    // mandatory is merged in as "mandatory": true only when set, otherwise the setup is
    // DoubleSetup's JSON alone.
    Panel.Item(Double, id, label, DoubleSetup(value, negative).asJson.deepMerge(flags("mandatory" -> mandatory)))

  def decimal128(id: String, label: String, value: String,
                negative: Boolean = false): Panel.Item =
    Panel.Item(Decimal128, id, label, Decimal128Setup(value, negative).asJson)

  def checkbox(id: String, label: String, value: Boolean,
                    rebuild: Boolean = false): Panel.Item =
    Panel.Item(Checkbox, id, label, CheckboxSetup(value, rebuild).asJson)

  def rcheckbox(id: String, label: String, value: Boolean,
                    rebuild: Boolean = false): Panel.Item =
    Panel.Item(RCheckbox, id, label, RCheckboxSetup(value, rebuild).asJson)

  def textArea(id: String, label: String, value: String,
                rows: Int): Panel.Item =
    Panel.Item(TextArea, id, label, TextAreaSetup(value, rows).asJson)

  def editor(id: String, label: String, value: String, mode: String,
              rows: Int): Panel.Item =
    Panel.Item(Editor, id, label, EditorSetup(value, mode, rows).asJson)

  def jsonEditor(id: String, label: String, value: Json,
                  rows: Int): Panel.Item =
    Panel.Item(JsonEditor, id, label, JsonEditorSetup(value, rows).asJson)

  // refresh, submitOnChange and live also rebuild the panel on a change; the other flags go to the setup when set.
  def select(id: String, label: String, value: Json, 
              choices: List[Panel.SelectChoice], 
              rebuild: Boolean = false, refresh: Boolean = false, submitOnChange: Boolean = false,
              live: Boolean = false, editable: Boolean = false, mandatory: Boolean = false, required: Boolean = false,
              displayEmpty: Boolean = false, inline: Boolean = false, fullWidth: Boolean = false): Panel.Item =
    // For example, submitOnChange = true with inline = true passes true as the third SelectSetup
    // argument and merges {"inline": true}; all other flags stay absent.
    Panel.Item(Select, id, label, 
      SelectSetup(value, choices, rebuild || refresh || submitOnChange || live).asJson.deepMerge(flags(
        "editable" -> editable, "mandatory" -> mandatory, "required" -> required, "displayEmpty" -> displayEmpty,
        "inline" -> inline, "fullWidth" -> fullWidth)))

  def checkboxgroup(id: String, label: String, alignStart: Boolean,
      values: List[String], choices: List[Panel.CheckboxGroupChoice],
      columns:Int = 1, rebuild: Boolean = false): Panel.Item =
    // columns defaults to 1, and the setup is encoded without any extra flags.
    Panel.Item(CheckboxGroup, id, label, 
      CheckboxGroupSetup(alignStart, values, choices, columns, rebuild)
        .asJson)

  def color(id: String, label: String, value: String): Panel.Item =
    Panel.Item(Color, id, label, ColorSetup(value).asJson)

  def icon(id: String, label: String, value: String): Panel.Item =
    Panel.Item(Icon, id, label, IconSetup(value).asJson)

  def multi(id: String, label: String, blank: Panel, values: List[Json])
      : Panel.Item =
    // multi and fixedmulti take the same arguments and differ only in the kind constant and the
    // setup class they encode.
    Panel.Item(MultiPanel, id, label, MultiPanelSetup(blank, values).asJson)

  def fixedmulti(id: String, label: String, blank: Panel, values: List[Json])
      : Panel.Item =
    Panel.Item(FixedMultiPanel, id, label, 
      FixedMultiPanelSetup(blank, values).asJson)

  def html(value: String): Panel.Item =
    // Empty strings are passed as id and label, so only the value reaches the setup.
    Panel.Item(HTML, "", "", HTMLSetup(value).asJson)

  /** The flags that are set, as setup fields. */
  private def flags(fs: (String, Boolean)*): Json = Json.fromFields(fs.filter(_._2).map((k, _) => k -> Json.True))

  def tagSelector(id: String, label: String, values: List[Json], 
                  choices: List[Panel.TagChoice]): Panel.Item =
    // values and choices are encoded together into the setup as given, with no merged flags.
    Panel.Item(TagSelector, id, label, TagSelectorSetup(values, choices)
      .asJson)
}
