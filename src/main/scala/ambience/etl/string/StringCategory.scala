/*
 * Collects the string ETL step builders in one list, from which both the category definition (each
 * builder's step type) and the registry registration are derived. getString reads a field from a
 * record and passes its text to a callback, logging a debug note instead when the field is absent
 * or not a string.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLRecord, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.LogMessage.Debug
import monix.eval.Task
import org.bson.BsonString

object StringCategory extends ETLNodeCategory {

    lazy val all: List[PanelBuilder] = List(
        Accumulate,
        AddPrefix,
        AddSuffix,
        Capitalize,
        CapitalizeWords,
        Contains,
        Count,
        DecodeBase64,
        DecodeLDIF,
        Drop,
        EndsWith,
        ExtractFromHTML,
        ExtractFromMarkers,
        ExtractNRIC,
        FilterContains,
        FilterEndsWith,
        FilterMatches,
        FilterStartsWith,
        Extract,
        First,
        IndexOf,
        Join,
        Last,
        LastIndexOf,
        LeftPad,
        LeftTrim,
        Lower,
        Matches,
        Merge,
        RemoveControlCharacters,
        RemoveEmptyStrings,
        RemovePrefix,
        RemoveSuffix,
        Replace,
        ReplaceRegExp,
        RightPad,
        RightTrim,
        Similarity,
        Slice,
        Slices,
        Split,
        StartsWith,
        Substitute,
        Trim,
        TrimRegExp,
        Upper,
        ValidNRIC
    )

    /**
     * Lazy, so the step types are gathered on first use, in the order of all.
     */
    lazy val definition: ETLStepCategory = {
        ETLStepCategory("Category.string", all.map(b => b.stepType))
    }

    /**
     * Each builder goes to the registry in list order.
     */
    def register(): Unit = all.foreach(StepBuilderRegistry.register)

    def getString(cxt: Context, field: String)
                 (fn: (ETLRecord, String) => Task[ETLRecord])
                 (doc: ETLRecord): Task[ETLRecord] = {
        // For a BsonString holding "x", fn gets (doc, "x"); any other BSON type is only logged,
        // and fn is never called.
        BsonETL.get(doc, field) match {
            case Some(value: BsonString) => fn(doc, value.getValue)
            case Some(x                ) => cxt.logRecord(doc, Debug(s"$field contains $x. A string is expected"))
            case None                    => cxt.logRecord(doc, Debug(s"$field does not exist"))
        }
    }

}
