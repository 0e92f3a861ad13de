/*
 * An AzureStep that reads the whole blob into memory, then copies the content type onto the record
 * when the service reports one.
 */
package ambience.etl.azure

import ambience.etl.ETLRecord
import com.alvator.arch.LogMessage
import com.azure.storage.blob.BlobContainerClient
import org.mongodb.scala.bson.{BsonBinary, BsonInt32, BsonString}

/** Adds the blob's "bytes", "length" and "mimeType". */
object AzureGet extends AzureStep("Get") {
  def apply(doc: ETLRecord, bucket: BlobContainerInfo, extra: String, location: String, bcc: BlobContainerClient): AzureStep.Result = {
    val bc = bcc.getBlobClient(location)
    val bytes = bc.downloadContent().toBytes
    // Option turns a null content type into no mimeType key.
    val mimeType = Option(bc.getProperties.getContentType).map(BsonString(_))
    // length is an int32 of the downloaded array.
    AzureStep.Result(List(doc.updated("bytes" -> BsonBinary(bytes), "length" -> BsonInt32(bytes.length)) ++
      mimeType.map(m => ETLRecord("mimeType" -> m)).getOrElse(ETLRecord())),
      LogMessage.Info(s"Read ${bytes.length} bytes from ${bucket.info(extra)}"))
  }
}
