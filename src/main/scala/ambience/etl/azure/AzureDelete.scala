/*
 * An AzureStep whose apply removes one blob and keeps the record, reporting the container path
 * with the extra suffix.
 */
package ambience.etl.azure

import ambience.etl.ETLRecord
import com.alvator.arch.LogMessage
import com.azure.storage.blob.BlobContainerClient

/** Deletes the blob; the record goes on. */
object AzureDelete extends AzureStep("Delete") {
  def apply(doc: ETLRecord, bucket: BlobContainerInfo, extra: String, location: String, bcc: BlobContainerClient): AzureStep.Result = {
    // Exceptions go to AzureStep.run.
    bcc.getBlobClient(location).delete()
    AzureStep.Result(List(doc), LogMessage.Info(s"Deleted ${bucket.info(extra)}"))
  }
}
