/*
 * Immutable settings for a cube table: one top-level record nests separate row and column records.
 * Every field has a default, so callers override only what they need.
 */
package com.alvator.pivot

/**
 * CubeTableOptions() alone gives a full configuration, since the nested row and column records use
 * their own defaults. To change one nested flag, copy both levels, e.g. opts.copy(rows =
 * opts.rows.copy(showRowTotals = false)).
 */
case class CubeTableOptions (

  expandTree               : Boolean              = true,
  collapseSingleLeafTotals : Boolean              = false,

  rows                     : CubeTableRowOptions    = CubeTableRowOptions(),
  columns                  : CubeTableColumnOptions = CubeTableColumnOptions(),

  measuresVertical         : Boolean              = false,
  showMeasureLabels        : Boolean              = true,

  cubeStyle                : String               = "",
  cellStyle                : String               = "cell",

  spinner                  : Option[String]       = Some("Loading.gif")
)

/**
 * The row fields mirror the column record, but only rows add a labels flag, an indent flag and an
 * alias map that defaults to empty.
 */
case class CubeTableRowOptions (

  showRowLabels            : Boolean              = true,
  showRowRoot              : Boolean              = true,
  showRowTotals            : Boolean              = true,
  showRowTotalsBefore      : Boolean              = true,

  enforceRowHierarchy      : Boolean              = false,

  flattenRowHeaders        : Boolean              = false,
  indentUnderRowTotals     : Boolean              = true,

  rowRootLabel             : String               = "All",
  rowTotalLabel            : Option[String]       = None,

  rowAliasMap              : Map[String, String]  = Map.empty
)

/**
 * The total label is an Option, so None stays distinct from an explicit label, as on the row side.
 */
case class CubeTableColumnOptions (

  showColumnRoot           : Boolean              = true,
  showColumnTotals         : Boolean              = true,
  showColumnTotalsBefore   : Boolean              = true,

  enforceColumnHierarchy   : Boolean              = false,

  flattenColumnHeaders     : Boolean              = false,

  columnRootLabel          : String               = "All",
  columnTotalLabel         : Option[String]       = None
)
