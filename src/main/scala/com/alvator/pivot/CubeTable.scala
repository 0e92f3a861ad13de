/*
 * Renders the body cells of a pivot table. Row and column constraint trees are built from the
 * tuple space, then their roots are expanded. Each cell merges the constraints of its row node and
 * column node and looks up a precomputed tuple. On a miss it aggregates the raw dataset records
 * instead. It then writes the formatted value, the raw JSON and the constraint set into the cell's
 * element. Ratio measures divide the cell value by the aggregate over the row-only or column-only
 * constraints.
 */
package com.alvator.pivot

import ambience.CommonLogging
import com.alvator.coredata.Data
import com.alvator.coredata.JsonToString
import com.alvator.pivot.Measure._
import com.alvator.vdom.mutable._
import io.circe.Json

object CubeTable {
  case class Spans(rowSpan: Int, colSpan: Int)

  /**
   * Pairs one row node and one column node with a measure and the element that displays the
   * result.
   */
  case class Cell(rowNode: ConstraintTreeNode, colNode: ConstraintTreeNode, measure: Measure, td: VElement)

  case class CellRequest(cell: Cell, constraints: Constraints)
}

class CubeTable(val tupleSpace: TupleSpace,
                val rows: List[Data.Field],
                val cols: List[Data.Field],
                val measures: List[Measure],
                val options: CubeTableOptions)
  extends CommonLogging {

  import CubeTable._

  val rowTree = tupleSpace.buildTree(rows, options.rows.showRowTotals)
  // Hierarchy is enforced against the full dataset, before the root is expanded.
  if (options.rows.enforceRowHierarchy == true)
    rowTree.root.enforceHierarchy(tupleSpace.rangeHolder.dataset)

  val colTree = tupleSpace.buildTree(cols, options.columns.showColumnTotals)
  if (options.columns.enforceColumnHierarchy == true)
    colTree.root.enforceHierarchy(tupleSpace.rangeHolder.dataset)

  removeColumn(rowTree)

  rowTree.root.expand()
  colTree.root.expand()

  def fillData(cells: List[Cell]): Unit = {
    cells.foreach(fill)
  }

  def fill(model: Cell): Unit = {
    // A row node counts as a total whenever it has children, but a column node counts only if it
    // is also expanded.
    val isRowTotal = !model.rowNode.children.isEmpty
    val isColTotal = !model.colNode.children.isEmpty && model.colNode.isExpanded
    if (isRowTotal || isColTotal)
      model.td.addClass("cell-total")

    val rowConstraints = model.rowNode.constraints
    val colConstraints = model.colNode.constraints

    // Each side fills in fields the other lacks, so comparing both merge orders detects a field
    // the two sides constrain differently.
    val constraints = rowConstraints withDefault colConstraints
    // only fill the cell when row and column constraints agree on their shared fields
    if (constraints == (colConstraints withDefault rowConstraints)) {
      (for {
        tuple <- getTuple(model, constraints)
      } yield {
        (model.measure.calculation) match {
          case Calculation.Normal => fillCell(model.td, tuple.value, model.measure)
          case Calculation.RatioOfColumn => {
            for {
              totalTuple <- getSupportingTuple(CellRequest(model, colConstraints))
              value <- tuple.value.asNumber.map(_.toDouble)
              total <- totalTuple.value.asNumber.map(_.toDouble)
              // Json.fromDouble gives None for NaN or infinity, so a zero column total leaves the
              // cell text empty.
              percent <- Json.fromDouble(value / total)
            } yield fillCell(model.td, percent, model.measure)
          }
          case Calculation.RatioOfRow => {
            for {
              totalTuple <- getSupportingTuple(CellRequest(model, rowConstraints))
              value <- tuple.value.asNumber.map(_.toDouble)
              // Zero row totals are dropped before dividing. For example, a value of 30 over a
              // total of 120 gives 0.25, which the measure then formats.
              total <- totalTuple.value.asNumber.map(_.toDouble).filter(_ != 0)
              percent <- Json.fromDouble(value / total)
            } yield fillCell(model.td, percent, model.measure)
          }
          // Unknown calculations are logged and shown as the plain value.
          case c =>
            log.warn("Unexpected calculation: " + c)
            fillCell(model.td, tuple.value, model.measure)
        }
      }).getOrElse(())

      // The classes and data-constraint are added even when no value could be computed.
      model.td.addClass("pivot-value-cell").
        attr("data-constraint", buildDataConstraint(constraints))
    }
  }

  /**
   * Serializes the constraints as a compact JSON object of field name to value, escaped so it can
   * sit inside an attribute.
   */
  def buildDataConstraint(c: Constraints): String = {
    val plain = Json.obj(c.values.map(constraint => constraint.field.name -> constraint.value): _*).noSpaces
    // Escape & first so the entities added for < and " are not escaped again. Example: {"a":"x<y"}
    // becomes {&quot;a&quot;:&quot;x&lt;y&quot;}.
    plain.replace("&", "&amp;").
      replace("<", "&lt;").
      replace("\"", "&quot;")
  }

  def getTuple(cell: Cell, constraints: Constraints): Option[Tuple] = {
    // Adding the measure's own constraint selects this measure's tuple. On a miss, the value is
    // aggregated from the records.
    tupleSpace.getTuple(constraints + cell.measure.constraint) match {
      case t@Some(_) => t
      case None => getSupportingTuple(CellRequest(cell, constraints))
    }
  }

  def getTuple(constraints: Constraints, measure: Measure): Option[Tuple] = {
    tupleSpace.getTuple(constraints + measure.constraint) match {
      case t@Some(_) => t
      case None => getSupportingTuple(constraints, measure)
    }
  }

  /**
   * Scans every dataset record, keeps those that match all the constraints and feeds their
   * measures to a fresh builder from the measure's operation. It always returns Some.
   */
  def getSupportingTuple(cr: CellRequest): Option[Tuple] = {
    val data = tupleSpace.rangeHolder.dataset.data
    val builder = cr.cell.measure.operation.builder(cr.cell.measure.field)
    val chosen = data.filter(rec => withConstraint(rec, cr.constraints))
    chosen.foreach(rec => builder.add(rec.measures))
    val json = builder.result
    Some(Tuple(cr.constraints, json))
  }

  def getSupportingTuple(constraints: Constraints, measure: Measure): Option[Tuple] = {
    val data = tupleSpace.rangeHolder.dataset.data
    val builder = measure.operation.builder(measure.field)
    val chosen = data.filter(rec => withConstraint(rec, constraints))
    chosen.foreach(rec => builder.add(rec.measures))
    val json = builder.result
    Some(Tuple(constraints, json))
  }

  def withConstraint(record: Record, constraints: Constraints): Boolean = {
    // With no constraints, forall is true, so every record is selected.
    constraints.values.forall(_ matches record)
  }

  def logInfo(msg: String): Option[Unit] = {
    println(msg)
    Some(())
  }

  def fillCell(td: VElement, value: Json, measure: Measure): Unit = {
    // The shown text is formatted, while data-value keeps the unformatted JSON.
    td.text(measure.format(value))
    td.attr("data-value", value.noSpaces)
    measure.raw.foreach(raw => td.attr("elx-format", raw.noSpaces))
    td.addClass(measure.alignment.cls)
  }

  def requestTuples(queue: List[CellRequest]): Unit = {}

  def removeColumn(tree: ConstraintTree): Unit = {}

  def asString(v: Json, default: String): String =
    // Json.Null maps to the default, and values JsonToString cannot convert map to an empty
    // string.
    if (v == Json.Null) default
    else JsonToString(v).getOrElse("")

}
