// Stands in for the data-source engine's generate (com.alvator.ensemble.ds.DSUtil): runs a composite's store
// and writes its records as CSV to the store's output path through the registered RepositoryOutput.
package com.alvator.ensemble.ds

import java.io.{OutputStreamWriter, Writer}
import java.nio.charset.StandardCharsets.UTF_8

import com.alvator.arch.Elixir
import com.alvator.data2.*
import com.alvator.data2.datasource.composite.{CompositeDataSource, DataStore}
import com.alvator.data2.output.RepositoryOutput

object DSUtil:
  /** The number of records the store's source pushed. */
  def generate(ds: CompositeDataSource, cxt: PushContext, store: DataStore): Long =
    ds.initScript(cxt)
    val table = DataTable.build(cxt, store.getDataSource)
    store.output.foreach { path =>
      val w = new OutputStreamWriter(Elixir.get[RepositoryOutput].getOutputStream(path, false), UTF_8)
      try writeCsv(table, w) finally w.close()
    }
    table.getRecordCount.toLong

  def writeCsv(table: DataTable, w: Writer): Unit =
    val s = table.getSchema
    val n = s.getColumnCount()
    def q(v: String) = if v.exists(c => c == ',' || c == '"' || c == '\n') then "\"" + v.replace("\"", "\"\"") + "\"" else v
    w.write((0 until n).map(i => q(s.getColumn(i).name)).mkString(",") + "\n")
    table.getRecords.foreach(r => w.write((0 until n).map(i => q(s.format(s.getColumnType(i), r.getData(i)))).mkString(",") + "\n"))
