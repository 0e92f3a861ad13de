package com.alvator.arch

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * The registry of the program's services. A registered class is built once, on its first `get`, its constructor
 * parameters filled by type from the registry; a registered instance is handed out as it is. `get` on a type that
 * was never registered throws.
 */
object Elixir {

  trait OnShutdown {
    def onShutdown(): Unit
  }

  private sealed trait Entry
  private final case class Instance(value: Any) extends Entry
  private final case class Impl(cls: Class[?]) extends Entry

  private val entries = mutable.Map.empty[Class[?], Entry]
  private val built = mutable.LinkedHashMap.empty[Class[?], Cell]

  def register[A](implicit a: ClassTag[A]): Unit = put(a.runtimeClass, Impl(a.runtimeClass))

  def register[A, B <: A](implicit a: ClassTag[A], b: ClassTag[B]): Unit = put(a.runtimeClass, Impl(b.runtimeClass))

  def register[A](cls: Class[? <: A])(implicit a: ClassTag[A]): Unit = put(a.runtimeClass, Impl(cls))

  def register[A](iface: Class[A], impl: Class[? <: A]): Unit = put(iface, Impl(impl))

  def registerInstance[A](value: A)(implicit a: ClassTag[A]): Unit = put(a.runtimeClass, Instance(value))

  def get[A](implicit a: ClassTag[A]): A = get(a.runtimeClass.asInstanceOf[Class[A]])

  /** The registry's lock is not held while a class is built, so a constructor may wait on other threads that use Elixir. */
  def get[A](cls: Class[A]): A = {
    val entry = synchronized {
      entries.get(cls) match {
        case Some(Impl(impl)) => Right(built.getOrElseUpdate(impl, new Cell(impl)))
        case Some(Instance(v)) => Left(v)
        case None => throw new NoSuchElementException(s"Elixir: nothing registered for ${cls.getName}")
      }
    }
    entry.fold(identity, _.instance).asInstanceOf[A]
  }

  /** Builds its class once, on first use. */
  private final class Cell(impl: Class[?]) {
    @volatile var built: Option[Any] = None
    lazy val instance: Any = { val i = build(impl); built = Some(i); i }
  }

  /** Runs onShutdown on the instances that implement OnShutdown, the latest first, and forgets everything. */
  def shutdown(): Unit = {
    val all = synchronized {
      val instances = (built.values.flatMap(_.built) ++ entries.values.collect { case Instance(v) => v }).toList.distinct.reverse
      built.clear()
      entries.clear()
      instances
    }
    all.foreach {
      case s: OnShutdown => s.onShutdown()
      case _             =>
    }
  }

  private def put(key: Class[?], entry: Entry): Unit = synchronized {
    entries.put(key, entry)
  }

  private def build(impl: Class[?]): Any = {
    val ctor = impl.getConstructors.maxByOption(_.getParameterCount).getOrElse(
      throw new IllegalStateException(s"Elixir: ${impl.getName} has no public constructor"))
    val args = ctor.getParameterTypes.map(p => get(p).asInstanceOf[AnyRef])
    ctor.newInstance(args*)
  }
}
