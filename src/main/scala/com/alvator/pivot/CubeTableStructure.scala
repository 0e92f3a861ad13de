/*
 * Lays out a pivot cube as an HTML-style table of virtual elements, with header regions and empty
 * data cells that the cube then fills. Construction may expand or trim the cube's row and column
 * trees, and then fixes the grid size from tree depths, leaf counts and how measures are placed.
 * All table rows are created up front in `trs`. `buildTable` then appends header cells row by row
 * and creates one data cell per row, column and measure. Because cells are appended to shared
 * rows, the order of the build calls decides where each cell sits.
 */
package com.alvator.pivot

import com.alvator.coredata.JsonToString
import io.circe.Json
import com.alvator.vdom.mutable._
import com.alvator.pivot.CubeTable._
import com.alvator.pivot.Util._
import ambience._

class CubeTableStructure(ct: CubeTable, val substitutionMap: Map[String, String]) extends CommonLogging {

  // These steps change the cube's own trees, so they must run before the depths and flattened node
  // lists below are computed.
  if (ct.options.expandTree) {
    ct.colTree.expandAll(ct.colTree.root)
    ct.rowTree.expandAll(ct.rowTree.root)
  }

  if (ct.options.collapseSingleLeafTotals) {
    ct.rowTree.root.visit(tn ⇒ tn.hideTotalsForSingleLeaves())
    ct.colTree.root.visit(tn ⇒ tn.hideTotalsForSingleLeaves())
  }

  /**
   * A separate header row holds measure labels only when measures run horizontally and their
   * labels are shown. `vMeasureSize` is the matching extra header column for vertical measures.
   */
  val hMeasureSize = if (ct.options.measuresVertical || !ct.options.showMeasureLabels) 0 else 1
  val vMeasureSize = if (ct.options.measuresVertical && ct.options.showMeasureLabels) 1 else 0
  /**
   * Each column leaf gets one data column per measure when measures run horizontally, and each row
   * leaf gets one data row per measure when they run vertically.
   */
  val hMeasureCount = if (ct.options.measuresVertical) 1 else ct.measures.length
  val vMeasureCount = if (ct.options.measuresVertical) ct.measures.length else 1
  val rowNodes = ct.rowTree.root.flatten(ct.options.rows.showRowTotalsBefore)
  val colNodes = ct.colTree.root.flatten(ct.options.columns.showColumnTotalsBefore)

  val colTreeDepth = ct.colTree.root.getDescendantDepth()
  /**
   * Data starts after the column tree's levels, an optional root row and the measure row. For
   * example, depth 2 with the root shown and horizontal measure labels gives dataTop 4.
   */
  val dataTop = colTreeDepth +
    (if (ct.options.columns.showColumnRoot) 1 else 0) + hMeasureSize

  val rowTreeDepth = ct.rowTree.root.getDescendantDepth()
  val dataLeft = rowTreeDepth +
    (if (ct.options.rows.showRowRoot) 1 else 0) + vMeasureSize

  val width = dataLeft + colNodes.length * hMeasureCount
  val height = dataTop + rowNodes.length * vMeasureCount

  /* First build an empty table */
  val trs = for {
    _ ← 0 until height
  } yield {
    VElement("tr")
  }

  def substitute(value: String): String =
    Util.substitute(value, substitutionMap)

  def substituteData(value: String): String =
    Util.substitute(value, substitutionMap)

  /**
   * The order matters because each step appends cells to the same rows. The top-left block must
   * come first in row 0, and row headers must precede vertical measure labels and data cells in
   * each data row.
   */
  def buildTable(): VElement = {
    val table = VElement("table", "pivot-table")
      .addClass(ct.options.cubeStyle)
    for {
      tr ← trs
    } tr.appendTo(table)

    buildTopLeft()
    buildColumnHeaders()
    buildHMeasures()
    buildRowHeaders()
    buildVMeasures()
    val cells = buildDataCells()

    ct.fillData(cells)

    table
  }

  def buildTopLeft(): Unit = {
    // When row labels are shown they take the last header row, so the corner block stops one row
    // short. With dataTop 4, the labels go into trs(3).
    var rowSpan = dataTop
    if (ct.options.rows.showRowLabels)
      rowSpan = rowSpan - 1
    val spans = Spans(rowSpan, dataLeft)
    if (spans.colSpan > 0 && spans.rowSpan > 0) {
      VElement("th")
        .addClass("elx-cube-tl")
        .attr("rowspan", spans.rowSpan.toString)
        .attr("colspan", spans.colSpan.toString)
        .appendTo(trs(0))
    }

    if (ct.options.rows.showRowLabels) {
      val depth = ct.rowTree.root.getDescendantDepth()
      // A shown row root gets a blank label in its column. The rest are the row dimension names,
      // one per tree level.
      val names = (if (!ct.options.rows.showRowRoot) Nil else List("")) ::: ct.rows.map(_.name).slice(0, depth)
      for (name ← names) {
        val alias = ct.options.rows.rowAliasMap.getOrElse(name, name)
        val n = substitute(alias)
        val th = VElement("th")
          .addClass("elx-cube-row-label").addClass("elx-cube-ch")
          .addClass(ct.options.cellStyle)
          .attr("dir", "auto")
        VElement("span").text(n).appendTo(th)
        th.appendTo(trs(rowSpan))
      }

      // An empty label cell sits over the vertical measure label column so the label row lines up.
      if (ct.options.measuresVertical && ct.options.showMeasureLabels) {
        val th = VElement("th")
          .addClass("elx-cube-row-label").addClass("elx-cube-ch")
          .addClass(ct.options.cellStyle)
          .attr("dir", "auto")
        VElement("span").appendTo(th)
        th.appendTo(trs(rowSpan))
      }
    }
  }

  def asString(v: Json, default: String): String =
    // Null values show the given default, and values `JsonToString` cannot render show an empty
    // string.
    if (v == Json.Null) default else JsonToString(v).getOrElse("")

  def buildTH(tn: ConstraintTreeNode, cls: String, spans: Spans): VElement = {
    val th = VElement("th").attr("dir", "auto")
      .attr("rowspan", spans.rowSpan.toString)
      .attr("colspan", spans.colSpan.toString)
      .addClass(cls)

    val label = substituteData(asString(tn.constraint.value, "-"))
    VElement("span").text(label).appendTo(th)
    // Only nodes with children get a collapser button, marked as expanded when the node is open.
    if (tn.children.nonEmpty) {
      if (tn.isExpanded) {
        VElement("div")
          .addClass("runtime-collapser-button is-expanded")
          .appendTo(th)
      } else
        VElement("div")
          .addClass("runtime-collapser-button")
          .appendTo(th)
    }
    th
  }

  def buildColumnHeaders(): Unit = {
    def addColumnTotal(rIdx: Int, tn: ConstraintTreeNode, cls: String): Unit = {
      // A total sits on the row below its parent and reaches down to the measure row, one leaf
      // wide. With dataTop 4, rIdx 1 and a measure row, it spans 2 rows.
      val rowspan = safeSpan(dataTop - rIdx - hMeasureSize)
      val spans = Spans(rowspan, hMeasureCount)
      val tr = trs(rIdx)
      val total = ct.options.columns.columnTotalLabel.getOrElse(
        asString(tn.constraint.value, "Total")
      )
      VElement("th").attr("dir", "auto")
        .attr("rowspan", spans.rowSpan.toString)
        .attr("colspan", spans.colSpan.toString)
        .addClass(cls)
        .text(substitute(total))
        .appendTo(tr)
    }

    def addColumnHeader(tn: ConstraintTreeNode, idx: Int): Unit = {
      var rowspan = 1
      val cls = "elx-cube-ch " + ct.options.cellStyle
      if (!tn.isRoot || ct.options.columns.showColumnRoot) {
        // A collapsed node has no header rows under it, so it stretches down to the measure row.
        if (!tn.isExpanded)
          rowspan = dataTop - idx - hMeasureSize
        rowspan = safeSpan(rowspan)
        val spans = Spans(rowspan, tn.getSpan() * hMeasureCount)
        val th = buildTH(tn, cls, spans).appendTo(trs(idx))
        if (tn.isRoot) {
          th.text(substitute(ct.options.columns.columnRootLabel))
          trs(idx).addClass("elx-cube-title-r")
        } else
          trs(idx).addClass("elx-cube-hr")

      }

      // A hidden root takes no header row, so its children start on the same row. Otherwise they
      // start on the next row down.
      val rIdx = if (tn.isRoot && !ct.options.columns.showColumnRoot) idx else idx + 1
      if (tn.isExpanded) {
        if (tn.showTotals && ct.options.columns.showColumnTotalsBefore)
          addColumnTotal(rIdx, tn, cls)
        for (c ← tn.children) {
          addColumnHeader(c, rIdx)
        }
        if (tn.showTotals && !ct.options.columns.showColumnTotalsBefore)
          addColumnTotal(rIdx, tn, cls)
      }
    }

    addColumnHeader(ct.colTree.root, 0)
  }

  def buildHMeasures(): Unit = {
    if (hMeasureSize == 1) {
      val measureRow = dataTop - 1
      // Measure labels repeat once for each column leaf, in the same column-major order as the
      // data cells.
      for (col ← 0 until ct.colTree.root.getSpan()) {
        for {
          measure ← ct.measures
        } {
          val label = substitute(measure.label)
          trs(measureRow).addClass("elx-cube-mr")
          val th = VElement("th")
            .addClass("elx-cube-measure-label").addClass("elx-cube-ch")
            .addClass(ct.options.cellStyle)
            .attr("dir", "auto")
          VElement("span").text(label).appendTo(th)
          th.appendTo(trs(measureRow))
        }
      }
    }
  }

  def buildVMeasures(): Unit = {
    if (vMeasureSize == 1) {
      for {
        (_, idx) ← (0 until ct.rowTree.root.getSpan()).zipWithIndex
      } {
        for {
          (measure, mIdx) ← ct.measures.zipWithIndex
        } {
          val label = substitute(measure.label)
          val th = VElement("th")
            .addClass("elx-cube-measure-label").addClass("elx-cube-ch")
            .addClass(ct.options.cellStyle)
            .attr("dir", "auto")
          VElement("span").text(label).appendTo(th)
          // Each row leaf has `vMeasureCount` rows. With 3 measures, leaf 2 and measure 1 land in
          // row dataTop + 7.
          th.appendTo(trs(dataTop + (idx * vMeasureCount) + mIdx))
        }
      }
    }
  }

  def buildRowHeaders(): Unit = {
    def addRowTotal(y: Int, tn: ConstraintTreeNode, cls: String,
      initialX: Int): Unit =
      {
        val tr = trs(y).addClass("elx-cube-rt")
        val total = ct.options.rows.rowTotalLabel.getOrElse(
          asString(tn.constraint.value, "Total")
        )
        // A row total fills the parent's remaining levels horizontally and covers one row per
        // measure.
        val th = VElement("th").attr("dir", "auto")
          .attr("colspan", tn.getDescendantDepth().toString)
          .attr("rowspan", vMeasureCount.toString)
          .addClass(cls)
          .text(substitute(total))
          .appendTo(tr)
        setPaddingLeft(initialX, th)
      }

    def addRowHeader(tn: ConstraintTreeNode, initialX: Int, initialY: Int): Unit = {
      var y = initialY
      var colspan = 1
      val cls = "elx-cube-rh " + ct.options.cellStyle
      if (!tn.isRoot || ct.options.rows.showRowRoot) {
        if (!tn.isExpanded)
          // A collapsed node has no child columns, so it widens to reach the measure or data
          // columns.
          colspan = rowTreeDepth - initialX + 1

        val th = buildTH(tn, cls, Spans(tn.getSpan() * vMeasureCount, colspan))
          .appendTo(trs(y))
        setPaddingLeft(initialX, th)

        if (tn.isRoot)
          th.text(substitute(ct.options.rows.rowRootLabel))
      }

      if (tn.isExpanded) {
        if (tn.showTotals && ct.options.rows.showRowTotalsBefore) {
          addRowTotal(y, tn, cls, initialX)
          // The cursor `y` moves past each block this node emits, so the next sibling or total
          // starts below it. A child with span 3 and 2 measures advances it by 6.
          y += vMeasureCount
        }
        for (c ← tn.children) {
          addRowHeader(c, initialX + 1, y)
          y += c.getSpan() * vMeasureCount
        }
        if (tn.showTotals && !ct.options.rows.showRowTotalsBefore) {
          addRowTotal(y, tn, cls, initialX)
          y += vMeasureCount
        }
      }
    }

    addRowHeader(ct.rowTree.root, 0, dataTop)
  }

  def setPaddingLeft(offset: Int, el: VElement): Unit =
    if (ct.options.rows.indentUnderRowTotals) {
      // Indentation is 4px per tree level, so level 3 gets 12px. `padding-inline-start` follows
      // the cell's text direction.
      val pad = offset * 4
      el.css("padding-inline-start", s"${pad}px")
    }

  def buildDataCells(): List[Cell] =
    if (ct.options.measuresVertical) buildVDataCells() else buildHDataCells()

  def buildHDataCells(): List[Cell] = {

    (for {
      (rowNode, y) ← rowNodes.zipWithIndex
    } yield {
      // Each row node gets one data row. Its cells run column by column, with all measures for one
      // column before the next.
      val tr = trs(dataTop + y)
      tr.addClass("elx-cube-dr")
      for {
        colNode ← colNodes
        measure ← ct.measures
      } yield {
        val td = VElement("td").addClass("cell").appendTo(tr)
        Cell(rowNode, colNode, measure, td)
      }
    }).flatten
  }

  def buildVDataCells(): List[Cell] = {
    (for {
      (rowNode, y) ← rowNodes.zipWithIndex
      (measure, ym) ← ct.measures.zipWithIndex
    } yield {
      // Each row node and measure pair gets its own row, holding one cell per column node.
      val tr = trs(dataTop + (y * vMeasureCount) + ym)
      tr.addClass("elx-cube-dr")
      for {
        colNode ← colNodes
      } yield {
        val td = VElement("td").addClass("cell").appendTo(tr)
        Cell(rowNode, colNode, measure, td)
      }
    }).flatten
  }
}
