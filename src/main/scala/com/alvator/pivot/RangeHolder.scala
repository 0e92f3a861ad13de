/*
 * Supplies the distinct values of each field in a dataset, and by default reports the field's own
 * dataType as its type.
 */
package com.alvator.pivot

import com.alvator.coredata.Data
import io.circe.Json

trait RangeHolder {
  def dataset: Dataset
  def getRange(key: Data.Field): Set[Json]
  def getRangeSorted(key: Data.Field): List[Json]
  def getRangeType(key: Data.Field): Data.Type = {
    key.dataType
  }
}
