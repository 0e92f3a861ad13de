package ambience.etl.azure

import ambience.etl.ETLRecord
import com.alvator.arch.LogMessage
import com.azure.storage.blob.BlobContainerClient
import com.azure.storage.blob.models.ListBlobsOptions
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64, BsonString}

import scala.jdk.CollectionConverters._

/** A copy of the record for each blob whose name starts with the location, with its "name", "length" and "lastModified". */
object AzureList extends AzureStep("List") {
  def apply(doc: ETLRecord, bucket: BlobContainerInfo, extra: String, location: String, bcc: BlobContainerClient): AzureStep.Result = {
    val blobs = bcc.listBlobs(new ListBlobsOptions().setPrefix(location), null).asScala.toList
    AzureStep.Result(blobs.map(b => doc ++ ETLRecord("name" -> BsonString(b.getName),
      "length" -> BsonInt64(b.getProperties.getContentLength), "lastModified" -> BsonDateTime(b.getProperties.getLastModified.toInstant.toEpochMilli))),
      LogMessage.Info(s"List blobs ${bucket.info(extra)} got ${blobs.length}"))
  }
}
