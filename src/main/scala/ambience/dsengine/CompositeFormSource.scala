/*
 * Supplies the distinct values of one field for form lookups. Repository and path sources go to
 * SimpleFormSource; other names resolve to a data source inside the composite, whose table is
 * built while a composite scope sits on the shared JavaScript engine. The scope is popped even on
 * failure, and any exception yields an empty stream.
 */
package ambience.dsengine

import ambience.module.UserDB.User
import ambience.rmlengine.{FormSource, SimpleFormSource}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.LookupInfo
import com.alvator.data2.datasource.composite.{CompositeDataSource, CompositeScope}
import com.alvator.data2.{DataTable, DefaultPushContext}
import com.alvator.js.JavaScriptEngine
import monix.reactive.Observable

import scala.jdk.CollectionConverters._

class CompositeFormSource(user: User, cds: CompositeDataSource) extends FormSource with LoggingHelper2 {

  lazy val simple = new SimpleFormSource(user)

  override def lookup(lookup: LookupInfo): Observable[String] = {
    try {
      if (lookup.ds.startsWith("repository:") || lookup.ds.startsWith("/")) {
        simple.lookup(lookup)
      } else {
        val innerDs = cds.getDataSource(lookup.ds)

        val cScope = new CompositeScope(cds)

        val engine = JavaScriptEngine.getInstance()
        engine.pushScope(cScope)
        log.info(s"lookup of ${lookup.field} in ${lookup.ds}")
        try {
          val cxt = new DefaultPushContext
          // The composite's init script runs on the fresh context before the lookup parameters are
          // set, then the table is built from that context.
          cds.initScript(cxt)
          cxt.setParameters(lookup.params.asJava)
          val table = DataTable.build(cxt, innerDs)
          val fieldIdx = table.getColumnIndex(lookup.field)
          // Duplicates are dropped keeping first-seen order, and each value is turned into a
          // string.
          Observable.fromIterable(table.getUniqueValuesInOriginalOrder(fieldIdx)).map(String.valueOf)
        } finally {
          engine.popScope()
        }
      }
    } catch {
      case ex: Exception =>
        log.error(s"Can't read lookup data: $ex", ex)
        Observable.empty
    }
  }

}
