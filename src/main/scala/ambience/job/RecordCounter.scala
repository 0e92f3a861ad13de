package ambience.job

import com.alvator.data2.{DataGroup, DataListener, DataRecord, IDataSource}

/** Passes a push on to a listener, counting the records it accepts. */
class RecordCounter(listener: DataListener) extends DataListener {
  private var count = 0L

  def getCount: Long = count

  def startData(src: IDataSource): Unit = listener.startData(src)
  def startGroup(g: DataGroup): Unit = listener.startGroup(g)
  def processRecord(r: DataRecord): Boolean = {
    val more = listener.processRecord(r)
    count += 1
    more
  }
  def endGroup(g: DataGroup): Unit = listener.endGroup(g)
  def endData(src: IDataSource): Unit = listener.endData(src)
}
