package com.alvator.ui

/** The palette that keys are hashed into when no colour is set for them. */
object StandardColors {

  val DEFAULT_COLOR: Color = Color(0x9e, 0x9e, 0x9e)

  val COLORS: IndexedSeq[Color] = IndexedSeq(
    "#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b",
    "#e377c2", "#7f7f7f", "#bcbd22", "#17becf", "#393b79", "#637939"
  ).flatMap(Color(_))
}
