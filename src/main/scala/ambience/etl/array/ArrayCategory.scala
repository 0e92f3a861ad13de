/*
 * Groups the array-handling ETL step builders into one category and registers each of them, plus
 * their translation bundle, with the step registry. It also provides helpers that fetch an array
 * field before running a step. getArray and getArrayO call the given function only when the field
 * holds a BsonArray. Otherwise they log a debug message through the context and return that result
 * instead.
 */
package ambience.etl.array

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.*
import com.alvator.arch.LogMessage.Debug
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonValue}

import scala.jdk.CollectionConverters.*

object ArrayCategory extends ETLNodeCategory:

  /**
   * Curried so the record comes last: getArray(cxt, "tags")(fn) yields a function from record to
   * Task.
   */
  def getArray(cxt: Context, field: String)
              (fn: (ETLRecord, BsonArray) => Task[ETLRecord])
              (doc: ETLRecord): Task[ETLRecord] =
    BsonETL.get(doc, field) match
      case Some(value: BsonArray) => fn(doc, value)
      case Some(x)                => cxt.logRecord(doc, Debug(s"$field contains $x. An array is expected"))
      case None                   => cxt.logRecord(doc, Debug(s"Array field $field does not exist"))
  end getArray

  def getArrayO(cxt: Context, field: String)
               (fn: (ETLRecord, BsonArray) => Observable[ETLRecord])
               (doc: ETLRecord): Observable[ETLRecord] =
    BsonETL.get(doc, field) match
      case Some(value: BsonArray) => fn(doc, value)
      // Observable.fromTask turns the single logged record into a one-element stream, matching the
      // array case's type.
      case Some(x)                => Observable.fromTask(cxt.logRecord(doc, Debug(s"$field contains $x. An array is expected")))
      case None                   => Observable.fromTask(cxt.logRecord(doc, Debug(s"Array field $field does not exist")))
  end getArrayO

  def values(array: BsonArray): List[BsonValue] = array.getValues.asScala.toList

  /**
   * The order of this list sets the order of step types in the category definition and the order
   * in which they are registered.
   */
  lazy private val all: List[PanelBuilder] = List(
    Append, ArrayLength, AtIndex, AtIndexField, ChainEach, ChainEachItem, Concat, ExtractValues, First,
    Last, Lookup, LookupField, Paginate, RemoveDuplicates, RemoveItems, RemoveNulls, Set, SetField,
    Shuffle, SliceField, SortAsc, SortAscBy, SortDesc, SortDescBy, Slice, Unwind
  )

  override def definition: ETLStepCategory = ETLStepCategory("Category.array", all.map(_.stepType))

  override def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("etl-primitives")
  end register

end ArrayCategory
