/*
 * Defines the data model for a form-like panel: a Panel is an ordered list of items, each tagged
 * with an ItemType and carrying its configuration as raw circe Json. The companion object supplies
 * the ItemType wrapper and its JSON codecs, a set of named ItemType constants, and one setup case
 * class per kind of item. MultiPanelSetup, FixedMultiPanelSetup and NestedSetup each hold a whole
 * Panel, so the structure can nest to any depth. These types do not tie an Item's setup Json to
 * the setup class that matches its itemType.
 */
package ambience
package panel

import io.circe.*

object Panel:
  /**
   * 1024 × 1024; in this file it is used only as the default maxSize of FileSetup.
   */
  val OneMB: Int = 1048576

  /**
   * Keeping the implicit codecs in ItemType's companion puts them in implicit scope, so any lookup
   * of Encoder[ItemType] or Decoder[ItemType] finds them without an import.
   */
  object ItemType:
    // encoded as an object with a single "value" field
    implicit val encodeItemType: Encoder[ItemType] = new Encoder[ItemType] {
      // Example: Text encodes to {"value":"Text"}, not to the bare string "Text".
      def apply(a: ItemType): Json = Json.obj("value" -> Json.fromString(a.value))
    }

    implicit val decodeItemType: Decoder[ItemType] = new Decoder[ItemType] {
      // Fails with a decoding error if "value" is absent or is not a string. Any string is
      // accepted, including ones that match none of the constants below, so {"value":"Foo"}
      // decodes to ItemType("Foo").
      def apply(c: HCursor): Decoder.Result[ItemType] = c.downField("value").as[String].map(ItemType(_))
    }

  /**
   * Equality is by the wrapped string, so ItemType("Text") == Text holds. The constants below are
   * not a closed set, since any string can be wrapped.
   */
  final case class ItemType(value: String) extends AnyVal

  // --- ItemTypes

  val Label: ItemType          = ItemType("Label")
  val Text: ItemType           = ItemType("Text")
  val TextList: ItemType       = ItemType("TextList")
  val Password: ItemType       = ItemType("Password")
  val Integer: ItemType        = ItemType("Integer")
  val Long: ItemType           = ItemType("Long")
  val RawLong: ItemType        = ItemType("RawLong")
  val IntegerList: ItemType    = ItemType("IntegerList")
  val Double: ItemType         = ItemType("Double")
  val RawDouble: ItemType      = ItemType("RawDouble")
  val Decimal128: ItemType     = ItemType("Decimal128")
  val Checkbox: ItemType       = ItemType("Checkbox")
  val RCheckbox: ItemType      = ItemType("RCheckbox")
  val TextArea: ItemType       = ItemType("TextArea")
  val Editor: ItemType         = ItemType("Editor")
  val JsonEditor: ItemType     = ItemType("JsonEditor")
  val Select: ItemType         = ItemType("Select")
  val CheckboxGroup: ItemType  = ItemType("CheckboxGroup")
  val Color: ItemType          = ItemType("Color")
  val Icon: ItemType           = ItemType("Icon")
  val MultiPanel: ItemType     = ItemType("MultiPanel")
  val FixedMultiPanel: ItemType= ItemType("FixedMultiPanel")
  val HTML: ItemType           = ItemType("HTML")
  val TagSelector: ItemType    = ItemType("TagSelector")
  val File: ItemType           = ItemType("File")
  val Date: ItemType           = ItemType("Date")
  val Time: ItemType           = ItemType("Time")
  val Timestamp: ItemType      = ItemType("Timestamp")
  val TimestampLong: ItemType  = ItemType("TimestampLong")
  val Nested: ItemType         = ItemType("Nested")

  /**
   * Because setup is untyped Json, a setup whose shape does not match itemType still compiles and
   * is not caught here. No uniqueness check is made on id within a Panel.
   */
  final case class Item(
    itemType: ItemType,
    id: String,
    label: String,
    setup: Json
  )

  // --- Setups

  final case class LabelSetup(
    value: String
  )

  final case class TextSetup(
    value: String,
    choices: List[String] = Nil
  )

  final case class TextListSetup(
    values: List[String]
  )

  final case class PasswordSetup(
    value: String
  )

  final case class IntegerSetup(
    value: Int,
    negative: Boolean = false
  )

  final case class LongSetup(
    value: String,
    negative: Boolean = false
  )

  final case class IntegerListSetup(
    values: List[Int]
  )

  final case class DoubleSetup(
    value: String,
    negative: Boolean = false
  )

  final case class Decimal128Setup(
    value: String,
    negative: Boolean = false
  )

  final case class CheckboxSetup(
    value: Boolean,
    rebuild: Boolean = false
  )

  final case class RCheckboxSetup(
    value: Boolean,
    rebuild: Boolean = false
  )

  final case class TextAreaSetup(
    value: String,
    rows: Int
  )

  final case class EditorSetup(
    value: String,
    mode: String,
    rows: Int
  )

  final case class JsonEditorSetup(
    value: Json,
    rows: Int
  )

  final case class SelectSetup(
    value: Json,
    choices: List[SelectChoice],
    rebuild: Boolean = false
  )

  final case class SelectChoice(
    label: String,
    value: Json
  )

  final case class CheckboxGroupSetup(
    alignStart: Boolean,
    values: List[String],
    choices: List[CheckboxGroupChoice],
    columns: Int,
    rebuild: Boolean = false
  )

  final case class CheckboxGroupChoice(
    label: String,
    value: String
  )

  final case class ColorSetup(
    value: String
  )

  final case class IconSetup(
    value: String
  )

  /**
   * Holding a whole Panel in blank makes the model recursive. values is a list of Json that is not
   * checked here against blank's items.
   */
  final case class MultiPanelSetup(
    blank: Panel,
    values: List[Json]
  )

  final case class FixedMultiPanelSetup(
    blank: Panel,
    values: List[Json]
  )

  final case class HTMLSetup(
    content: String
  )

  final case class TagSelectorSetup(
    values: List[Json],
    choices: List[TagChoice]
  )

  final case class TagChoice(
    label: String,
    value: Json
  )

  /**
   * Every field has a default, so FileSetup() gives required = true, maxSize = 1048576 and an
   * empty allowedExtensions set.
   */
  final case class FileSetup(
    required: Boolean = true,
    maxSize: Int = OneMB,
    allowedExtensions: Set[String] = Set.empty
  )

  final case class DateSetup(
    value: String,
    min: Option[String] = None,
    max: Option[String] = None
  )

  final case class TimeSetup(
    value: String,
    min: Option[String] = None,
    max: Option[String] = None
  )

  final case class TimestampSetup(
    value: String,
    minDate: Option[String] = None,
    maxDate: Option[String] = None,
    minTime: Option[String] = None,
    maxTime: Option[String] = None
  )

  /**
   * Differs from TimestampSetup only in that value is a Long rather than a String. The date and
   * time bounds stay optional strings.
   */
  final case class TimestampLongSetup(
    value: Long,
    minDate: Option[String] = None,
    maxDate: Option[String] = None,
    minTime: Option[String] = None,
    maxTime: Option[String] = None
  )

  final case class NestedSetup(
    panel: Panel
  )

  /**
   * A Panel with no items. It is a val, so this one instance is shared.
   */
  val empty: Panel = Panel(Nil)

/**
 * Immutable, and items keep their list order. Item and the setup types live in the companion
 * object Panel.
 */
final case class Panel(items: List[Panel.Item])
