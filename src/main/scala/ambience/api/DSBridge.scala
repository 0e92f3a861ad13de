package ambience.api

import com.alvator.data2.{DataRecord, DataSchema}

/** Datasets as report data: their names, schemas and records (inParams: the parameters as a JSON object, or empty). */
trait DSBridge {
  def datasetNames: List[String]
  def schema(dataset: String): Option[DataSchema]
  def getRecords(dataset: String, schema: DataSchema, inParams: String): Iterator[DataRecord]
}
