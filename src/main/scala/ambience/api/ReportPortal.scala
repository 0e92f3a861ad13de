/*
 * Declares the operations on stored report files, each taking the acting user: add uploads bytes
 * with a name, length and MIME type and returns an id; list streams each record's metadata; get,
 * rename, setAccessList and remove act on that id.
 */
package ambience.api

import ambience.api.ReportPortal.{AddRecord, Content, ContentId, RecordInfo}
import ambience.arch.{TELM, TELMU}
import ambience.framework.AccessList
import ambience.module.UserDB.User
import com.alvator.arch.MimeType
import monix.reactive.Observable

trait ReportPortal {
  def add(user: User, record: AddRecord): TELM[ContentId]
  def list(user: User): Observable[RecordInfo]
  def get(user: User, id: ContentId): TELM[Content]
  def rename(user: User, id: ContentId, newName: String): TELMU
  def setAccessList(user: User, id: ContentId, accessList: AccessList): TELMU
  def remove(user: User, id: ContentId): TELMU
}

object ReportPortal {
  final case class AddRecord(filename: String, length: Long, mimeType: MimeType, content: Content)
  /**
   * Metadata emitted by list; its contentId is the value that the id-based methods accept.
   */
  final case class RecordInfo(ownerId: String,
                              accessList: AccessList,
                              ts: Long,
                              filename: String,
                              length: Long,
                              mimeType: MimeType,
                              contentId: ContentId)

  /**
   * These aliases reuse BinaryStore's types, so content and ids pass between the two without
   * conversion.
   */
  type Content = BinaryStore.Content
  type ContentId = BinaryStore.ContentId
}
