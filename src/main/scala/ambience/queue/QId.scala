/*
 * Wraps a queue id string in a value class.
 */
package ambience.queue

final case class QId(value: String) extends AnyVal

object QId {
    /**
     * Ids shorter than eight characters come back whole.
     */
    def shortId(qid: QId): String = qid.value take 8
}
