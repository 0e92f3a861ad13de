/*
 * Holds the individual cells that a resolved spreadsheet area covers.
 */
package ambience.etl.xlsx

import org.apache.poi.ss.util.CellReference

final case class Range(refs: List[CellReference])
