package com.alvator.vdom

/** A change that turns one virtual DOM tree into another, found by Diff; paths are child indexes from the root. */
sealed trait Patch {
  /** This patch, applied to the node at the path. */
  def withPath(path: Seq[Int]): Patch = PathPatch.build(this, path)

  /** This patch, then the next. */
  def andThen(next: Patch): Patch = (this, next) match {
    case (EmptyPatch, p)                  => p
    case (p, EmptyPatch)                  => p
    case (SeqPatch(as), SeqPatch(bs))     => SeqPatch(as ++ bs)
    case (SeqPatch(as), b)                => SeqPatch(as :+ b)
    case (a, SeqPatch(bs))                => SeqPatch(a +: bs)
    case (a, b)                           => SeqPatch(Seq(a, b))
  }
}

case object EmptyPatch extends Patch

/** Patches applied in order. */
final case class SeqPatch(patches: Seq[Patch]) extends Patch

final case class PathPatch(patch: Patch, path: Seq[Int]) extends Patch

object PathPatch {
  def build(patch: Patch, path: Seq[Int]): Patch =
    if (patch == EmptyPatch || path.isEmpty) patch else PathPatch(patch, path)
}

/** Puts the node in place of the one at the path. */
final case class ReplacePatch(node: VNode) extends Patch

/** Removes the node at the path. */
case object RemovePatch extends Patch

/** Adds the node as a child, at the index (at the end when None). */
final case class InsertPatch(node: VNode, index: Option[Int]) extends Patch

final case class TextPatch(text: String) extends Patch

/** Sets attributes; a None value removes the attribute. */
final case class KeyValuePatch(values: Seq[KeyValue]) extends Patch

object KeyValuePatch {
  def build(values: Seq[KeyValue]): Patch = if (values.isEmpty) EmptyPatch else KeyValuePatch(values)
}

/** Sets styles; a None value removes the style. */
final case class StylePatch(values: Seq[StyleValue]) extends Patch

object StylePatch {
  def build(values: Seq[StyleValue]): Patch = if (values.isEmpty) EmptyPatch else StylePatch(values)
}

/** Children to remove (by index, highest first) and children to move (from, to), after the removals. */
final case class ReorderInstruction(moves: Seq[(Int, Int)], removes: Seq[Int])

final case class OrderChildrenPatch(instruction: ReorderInstruction) extends Patch

object OrderChildrenPatch {
  def build(instruction: ReorderInstruction): Patch =
    if (instruction.moves.isEmpty && instruction.removes.isEmpty) EmptyPatch else OrderChildrenPatch(instruction)
}

/** The patches one after the other. */
def seqPatchToPatch(patches: Seq[Patch]): Patch = patches.foldLeft(EmptyPatch: Patch)(_ andThen _)
