package com.alvator.ui

import monix.eval.Task
import monix.reactive.Observable

import java.util.concurrent.atomic.AtomicReference

/** The named colours of all registered suppliers (e.g. the lookup module's colour list). */
object ColorsRegistry {

  final case class NamedColor(name: String, color: Color)

  trait ColorSupplier {
    def getAll: Observable[NamedColor]

    /** So that suppliers parse colours as `Color(s)`. */
    protected val Color: com.alvator.ui.Color.type = com.alvator.ui.Color
  }

  private val suppliers = new AtomicReference(List.empty[ColorSupplier])

  def register(supplier: ColorSupplier): Unit =
    suppliers.updateAndGet(l => if (l.contains(supplier)) l else l :+ supplier)

  /** All suppliers' colours by name; where two suppliers name the same colour, the later registered wins. */
  def getAll(): Task[Map[String, Color]] =
    Observable.fromIterable(suppliers.get)
      .concatMap(_.getAll)
      .foldLeftL(Map.empty[String, Color])((m, nc) => m + (nc.name -> nc.color))
}
