// Stands in for the data-source engine (com.alvator.data2 loader and composite sources,
// com.alvator.ensemble.ds.DSUtil). A `.ds` file is JSON (README, "Reports"):
//   {"type": "inline", "parameters": [{"name", "type", "default"}], "columns": [{"name", "type"}], "rows": [[...]]}
//   {"type": "source", "source": "<data-source name>", "parameters": [...]}   (another source through the manager)
//   {"type": "composite", "sources": {"<name>": <ds>}, "stores": [{"name", "source", "output"}], "script": "<js>"}
// String cells may hold ${param} templates, filled from the push parameters (else the parameter defaults).
package com.alvator.data2

import java.math.BigDecimal as JBigDecimal
import java.nio.charset.StandardCharsets.UTF_8

import scala.jdk.CollectionConverters.*

import com.alvator.arch.param.Template
import com.alvator.data2.datasource.composite.{CompositeDataSource, DataStore}
import io.circe.{Json, parser}

object DSUtil2:
  /** The data source a `.ds` file defines; null when the bytes are no `.ds` JSON. */
  def load(dsm: DataSourceManager, bytes: Array[Byte]): IDataSource =
    parser.parse(new String(bytes, UTF_8)).toOption.filter(_.isObject).map(build(dsm, "", _)).orNull

  def build(dsm: DataSourceManager, name: String, j: Json): IDataSource =
    val c = j.hcursor
    val dsName = c.get[String]("name").getOrElse(name)
    val params = c.downField("parameters").focus.flatMap(_.asArray).getOrElse(Vector.empty).map { p =>
      val pc = p.hcursor
      Parameter(pc.get[String]("name").getOrElse(""), pc.get[String]("type").getOrElse("string"),
        pc.get[String]("default").getOrElse(""))
    }
    c.get[String]("type").getOrElse("inline") match
      case "composite" =>
        val sources = c.downField("sources").focus.flatMap(_.asObject).map(_.toList).getOrElse(Nil)
          .map((n, sj) => n -> build(dsm, n, sj)).toMap
        val stores = c.downField("stores").focus.flatMap(_.asArray).getOrElse(Vector.empty).map { s =>
          val sc = s.hcursor
          DataStore(sc.get[String]("name").getOrElse(""), sources(sc.get[String]("source").getOrElse("")),
            sc.get[String]("output").toOption)
        }
        CompositeDataSource(dsName, params, sources, stores, c.get[String]("script").toOption)
      case "source" => SourceDataSource(dsm, dsName, params, c.get[String]("source").getOrElse(""))
      case _ =>
        val cols = c.downField("columns").focus.flatMap(_.asArray).getOrElse(Vector.empty).map { col =>
          SchemaItem(col.hcursor.get[String]("name").getOrElse(""),
            DataType.valueOf(col.hcursor.get[String]("type").getOrElse("STRING").toUpperCase))
        }
        val rows = c.downField("rows").focus.flatMap(_.asArray).getOrElse(Vector.empty).map(_.asArray.getOrElse(Vector.empty))
        InlineDataSource(dsName, params, DataSchema(true, cols.toArray), rows)

/** Base of the stand-in's sources: name, parameters and the parameter values of a push. */
abstract class StandInDataSource(name: String, params: Seq[Parameter]) extends IDataSource:
  def getName: String = name
  def getDescription: String = ""
  def getParameters: java.util.List[Parameter] = params.asJava
  def getAdapter[T](cls: Class[T]): T = null.asInstanceOf[T]

  /** Parameter defaults overridden by the push's values. */
  def values(cxt: PushContext): Map[String, String] =
    params.map(p => p.getName -> p.getDefaultValue).toMap ++ cxt.getParameters().asScala

  /** Pushes the records to the listener until it or the context stops. */
  def push(dl: DataListener, cxt: PushContext, records: Iterator[DataRecord]): Unit =
    dl.startData(this)
    records.takeWhile(r => !cxt.isAborted() && dl.processRecord(r)).foreach(_ => ())
    dl.endData(this)

class InlineDataSource(name: String, params: Seq[Parameter], schema: DataSchema, rows: Vector[Vector[Json]])
    extends StandInDataSource(name, params):
  def getType: String = "inline"
  def getSchema: DataSchema = schema

  def pushTo(cxt: PushContext, dl: DataListener): Unit =
    val vals = values(cxt)
    push(dl, cxt, rows.iterator.map { row =>
      DataRecord(schema, Array.tabulate[Object](schema.getColumnCount())(i => row.lift(i).map(value(schema.getColumnType(i), _, vals)).orNull))
    })

  private def value(t: DataType, j: Json, vals: Map[String, String]): Object =
    val text = j.asString.map(s => Template(s).substitute(vals.lift)).getOrElse(j.noSpaces)
    if j.isNull then null
    else t match
      case DataType.LONG       => java.lang.Long.valueOf(text.toLong)
      case DataType.DOUBLE     => java.lang.Double.valueOf(text.toDouble)
      case DataType.DECIMAL    => JBigDecimal(text)
      case DataType.BOOLEAN    => java.lang.Boolean.valueOf(text.toBoolean)
      case DataType.DATE       => java.sql.Date.valueOf(text)
      case DataType.TIMESTAMP  => java.util.Date.from(java.time.Instant.parse(text))
      case DataType.BYTE_ARRAY => text.getBytes(UTF_8)
      case _                   => text

/** Another data source found by name through the data-source manager (e.g. a dataset). */
class SourceDataSource(dsm: DataSourceManager, name: String, params: Seq[Parameter], source: String)
    extends StandInDataSource(name, params):
  private lazy val target = Option(dsm.getDataSource(dsm, source)).getOrElse(throw new IllegalArgumentException(s"Unknown data source $source"))
  def getType: String = "source"
  /** The same source on the manager `m`, its target not yet resolved. */
  def on(m: DataSourceManager): SourceDataSource = SourceDataSource(m, name, params, source)
  def getSchema: DataSchema = target.getSchema
  def pushTo(cxt: PushContext, dl: DataListener): Unit =
    val c = DefaultPushContext()
    c.setParameters(values(cxt).asJava)
    target.pushTo(c, dl)

package datasource:
  object DataSourceDefinition:
    /** The per-user copy of a loaded source: a `source` one afresh on `dsm`, as its target is resolved for the user
     *  who reads it; the others hold no state, so the source itself. */
    def clone(dsm: DataSourceManager, ds: IDataSource): IDataSource = ds match
      case s: SourceDataSource => s.on(dsm)
      case _                   => ds
