package ambience.etl
package gis

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import io.circe.generic.semiauto.deriveCodec
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonDouble, BsonNumber, BsonString}

/** A GeoJSON Point (`{type: "Point", coordinates: [longitude, latitude]}`) of the record's longitude and latitude
 *  fields, into output; a record without both as numbers passes unchanged. */
object GeoJsonPoint extends InfoStep[GeoJsonPoint.Info](GeoJsonPoint.Info())(deriveCodec):
  case class Info(longitude: String = "longitude", latitude: String = "latitude", output: String = "geometry")
  val stepType: ETLStepType = ETLStepType("gis.GeoJsonPoint")
  def items(i: Info) = List(text("longitude", "Longitude Field", i.longitude),
    text("latitude", "Latitude Field", i.latitude), text("output", "Output Field", i.output))
  def flow(cxt: Builder.Context, i: Info) = _.map { doc =>
    def number(field: String) = BsonETL.get(doc, field).collect { case n: BsonNumber => BsonDouble(n.doubleValue) }
    (for lon <- number(i.longitude); lat <- number(i.latitude)
     yield BsonETL.put(doc, i.output, BsonDocument("type" -> BsonString("Point"), "coordinates" -> BsonArray(lon, lat))))
      .getOrElse(doc)
  }
