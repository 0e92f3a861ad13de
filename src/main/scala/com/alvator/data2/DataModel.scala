package com.alvator.data2

import java.text.SimpleDateFormat
import java.util.Date

import scala.collection.mutable

/** Column types of a data source. */
enum DataType:
  case STRING, BOOLEAN, LONG, DOUBLE, DECIMAL, DATE, TIME, TIMESTAMP, BYTE_ARRAY, UNKNOWN

/** One column of a schema. */
class SchemaItem(val name: String, val `type`: DataType):
  override def toString: String = s"$name:${`type`}"

/** The columns of the records a data source pushes. */
class DataSchema(val hasHeader: Boolean, columns: Array[SchemaItem]):
  def this() = this(true, Array.empty[SchemaItem])
  def this(hasHeader: Boolean, names: Array[String], types: Array[DataType]) =
    this(hasHeader, names.zip(types).map((n, t) => SchemaItem(n, t)))

  def getColumnCount(): Int = columns.length
  def getColumn(i: Int): SchemaItem = columns(i)
  def getColumns: java.util.List[SchemaItem] = java.util.Arrays.asList(columns*)
  def getColumnIndex(name: String): Int = columns.indexWhere(_.name == name)
  def getColumnType(i: Int): DataType = columns(i).`type`

  /** Text of a value of the given type (empty for null; dates as ISO date, time or timestamp). */
  def format(t: DataType, v: Object): String = (t, v) match
    case (_, null)                 => ""
    case (DataType.DATE, d: Date)      => new SimpleDateFormat("yyyy-MM-dd").format(d)
    case (DataType.TIME, d: Date)      => new SimpleDateFormat("HH:mm:ss").format(d)
    case (DataType.TIMESTAMP, d: Date) => new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(d)
    case (_, b: Array[Byte])           => java.util.Base64.getEncoder.encodeToString(b)
    case (_, v)                        => String.valueOf(v)

/** A record of values in the order of its schema's columns. */
class DataRecord(val schema: DataSchema, data: Array[Object]):
  def getData(i: Int): Object = data(i)

/** A group of records (passed to startGroup/endGroup). */
trait DataGroup

/** Receives the records a data source pushes; processRecord returns false to stop. */
trait DataListener:
  def startData(src: IDataSource): Unit
  def startGroup(g: DataGroup): Unit
  def processRecord(r: DataRecord): Boolean
  def endGroup(g: DataGroup): Unit
  def endData(src: IDataSource): Unit

/** Parameters and abort flag of one push. */
trait PushContext:
  def getParameters(): java.util.Map[String, String]
  def isAborted(): Boolean

class DefaultPushContext extends PushContext:
  private val params = new java.util.LinkedHashMap[String, String]()
  @volatile private var aborted = false
  def getParameters(): java.util.Map[String, String] = params
  def setParameter(k: String, v: String): Unit = params.put(k, v)
  def setParameters(m: java.util.Map[String, String]): Unit = params.putAll(m)
  def abort(): Unit = aborted = true
  def isAborted(): Boolean = aborted

/** A parameter a data source declares. */
class Parameter(name: String, paramType: String, defaultValue: String):
  def getName: String = name
  def getDefaultValue: String = defaultValue
  def toV2: com.alvator.arch.param.Parameter = com.alvator.arch.param.Parameter(name, paramType, defaultValue)

trait IDataSource:
  def getName: String
  def getDescription: String
  def getType: String
  def getParameters: java.util.List[Parameter]
  def getSchema: DataSchema
  def pushTo(cxt: PushContext, dl: DataListener): Unit
  def getAdapter[T](cls: Class[T]): T

/** Finds data sources by name; null when there is none. */
trait DataSourceManager:
  def getDataSource(context: DataSourceManager, name: String): IDataSource

/** The records of one push, held in memory. */
class DataTable(schema: DataSchema, records: IndexedSeq[DataRecord]):
  def getSchema: DataSchema = schema
  def getColumnIndex(name: String): Int = schema.getColumnIndex(name)
  def getRecordCount: Int = records.size
  def getRecords: Iterable[DataRecord] = records
  def getUniqueValuesInOriginalOrder(i: Int): Iterable[Object] = records.map(_.getData(i)).distinct

object DataTable:
  def build(cxt: PushContext, ds: IDataSource): DataTable =
    val buf = mutable.ArrayBuffer.empty[DataRecord]
    ds.pushTo(cxt, new DataListener:
      def startData(src: IDataSource): Unit = ()
      def startGroup(g: DataGroup): Unit = ()
      def processRecord(r: DataRecord): Boolean = { buf += r; !cxt.isAborted() }
      def endGroup(g: DataGroup): Unit = ()
      def endData(src: IDataSource): Unit = ())
    DataTable(ds.getSchema, buf.toIndexedSeq)
