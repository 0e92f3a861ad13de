// Stands in for the data-source engine's composite sources (com.alvator.data2.datasource.composite):
// named inner sources, named stores (a source and an optional repository output path) and an init script
// run with Rhino; pushing the composite pushes its first store. See DataSourceEngine.scala for the `.ds` form.
package com.alvator.data2.datasource.composite

import scala.jdk.CollectionConverters.*

import com.alvator.data2.*
import com.alvator.js.JavaScriptEngine
import org.mozilla.javascript.ScriptableObject

class DataStore(name: String, source: IDataSource, val output: Option[String]):
  def getName: String = name
  def getDataSource: IDataSource = source

class CompositeDataSource(name: String, params: Seq[Parameter], sources: Map[String, IDataSource],
    stores: Seq[DataStore], script: Option[String]) extends StandInDataSource(name, params):
  def getType: String = "composite"
  def getDataSource(name: String): IDataSource =
    sources.getOrElse(name, throw new IllegalArgumentException(s"No data source $name in ${getName}"))
  def getDataStores: java.util.List[DataStore] = stores.asJava
  def getSchema: DataSchema = stores.headOption.map(_.getDataSource.getSchema).getOrElse(DataSchema())
  def pushTo(cxt: PushContext, dl: DataListener): Unit = stores.headOption.foreach(_.getDataSource.pushTo(cxt, dl))

  /** The stand-in has no diagram: every store is always built from its own source. */
  def getDataStoreGo(store: DataStore): DataStore = store
  def rebuildFromDiagram(store: DataStore): Unit = ()

  /** Runs the init script in the current scope; an object it returns adds its entries to the push parameters. */
  def initScript(cxt: PushContext): Unit = script.foreach { s =>
    JavaScriptEngine.getInstance().eval(s, s"$getName init") match
      case m: java.util.Map[?, ?] => m.asScala.foreach((k, v) => cxt.getParameters().put(String.valueOf(k), String.valueOf(v)))
      case _ =>
  }

/** The scope a composite's scripts run in: the composite's name is visible as `datasource`. */
class CompositeScope(cds: CompositeDataSource) extends ScriptableObject:
  def getClassName: String = "CompositeScope"
  ScriptableObject.putProperty(this, "datasource", cds.getName)
