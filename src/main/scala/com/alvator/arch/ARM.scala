package com.alvator.arch

import scala.collection.mutable.ListBuffer
import scala.util.control.NonFatal

/** Resources managed in one block: those passed to manage are closed when the block ends, the latest first. */
final class ARM private () {
  private val resources = ListBuffer.empty[AutoCloseable]

  def manage[R <: AutoCloseable](r: R): R = {
    resources.prepend(r)
    r
  }

  /** Closes every resource; the first failure is thrown after all were tried. */
  private def closeAll(): Unit = {
    var first: Option[Throwable] = None
    resources.foreach { r =>
      try r.close()
      catch { case NonFatal(ex) => if (first.isEmpty) first = Some(ex) }
    }
    resources.clear()
    first.foreach(throw _)
  }
}

object ARM {
  def run[A](f: ARM => A): A = {
    val arm = new ARM
    val result =
      try f(arm)
      catch {
        case ex: Throwable =>
          try arm.closeAll() catch { case NonFatal(closeEx) => ex.addSuppressed(closeEx) }
          throw ex
      }
    arm.closeAll()
    result
  }

  @annotation.targetName("runEmpty")
  def run[A]()(f: ARM => A): A = run(f)
}
