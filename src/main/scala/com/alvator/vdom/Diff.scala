/*
 * Computes a Patch that turns one VNode tree into another. doDiff settles equal, empty and
 * kind-mismatch cases itself and hands same-kind text or element pairs to their own diff methods
 * with the current child path. diffSeq handles child lists in three steps: an OrderChildrenPatch
 * for moves and removals, then per-child patches, then inserts at target indexes. diffProperties
 * and diffStyles build key-value patches in which None marks a deleted key. Passing Some(id) as
 * inspect prints each intermediate step tagged with that id.
 */
package com.alvator.vdom

object Diff {

  def diff(original: VNode, target: VNode): Patch = doDiff(original, target, Nil)

  def doDiff(original: VNode, target: VNode, path: Seq[Int]): Patch = {
    // Equal nodes need no patch, and because this check comes before the empty checks, two empty
    // nodes also yield EmptyPatch.
    if (original == target) {
      EmptyPatch
    } else if (original == VNode.empty) {
      ReplacePatch(target).withPath(path)
    } else if (target == VNode.empty) {
      RemovePatch.withPath(path)
    } else {
      (original, target) match {
        case (original: VText, target: VText) =>
          original.diff(target, path)
        case (original: VElement, target: VElement) =>
          original.diff(target, path)
        // Nodes of different kinds, such as text against element, are replaced whole.
        case _ =>
          ReplacePatch(target).withPath(path)
      }
    }
  }

  def diffSeq(original: Seq[VNode],
              target: IndexedSeq[VNode],
              path: Seq[Int],
              inspect: Option[String]): Patch = {
    // With no target children, every original child is removed, highest index first, so for three
    // children the paths end in 2, 1, 0 and no removal shifts a later one.
    if (target.isEmpty) {
      seqPatchToPatch(
        original.indices
          .map { (index: Int) =>
            RemovePatch.withPath(path :+ index)
          }
          .reverse)
    } else {
      val (moves, removedIndexes, addedIndexes, restdiff) = diffSeqParts(original, target, path, inspect)
      val step1 = OrderChildrenPatch
        .build(ReorderInstruction(moves, removedIndexes))
        .withPath(path)
      val step3 = seqPatchToPatch(
        addedIndexes.map { (index: Int) =>
          InsertPatch(target(index), Some(index))
        }
      ).withPath(path)
      // The order matters because restdiff paths index the trimmed, reordered list and step3 uses
      // final target indexes, so each step expects the previous one to have been applied.
      val ret = step1.andThen(seqPatchToPatch(restdiff)).andThen(step3)
      inspect.foreach(id => {
        println(s"$id 1 $step1")
        println(s"$id 2 $restdiff")
        println(s"$id 3 $step3")
        println(s"$id Ret $ret")
      })
      ret
    }
  }

  def diffSeqParts(original: Seq[VNode],
                   target: Seq[VNode],
                   path: Seq[Int],
                   inspect: Option[String]): (Seq[(Int, Int)], Seq[Int], Seq[Int], Seq[Patch]) = {

    def compare: (VNode, VNode) => Boolean =
      (lhs: VNode, rhs: VNode) => Util.closeToOrEquals(lhs, rhs)

    val removedIndexes = Util.findRemoves(original, target)(compare)
    val addedIndexes = Util.findAdds(original, target)(compare)

    val origLessRemoves =
      original.zipWithIndex
        .filterNot(p => removedIndexes.contains(p._2))
        .toIndexedSeq

    val targetLessAdded = target.zipWithIndex.filterNot(p => addedIndexes.contains(p._2))

    // After removes and adds are dropped, both sides must be the same length so the remaining
    // children pair up one to one.
    assert(origLessRemoves.size == targetLessAdded.size, "diff sizes issue 1")

    // get move pairs ( (0, 1), (1, 0) ) etc
    val moves = Util.findMovesJP(origLessRemoves.map(p => p._1), targetLessAdded.map(p => p._1))(compare)

    val origLessRemovesWithMoves = scala.collection.mutable.IndexedSeq(origLessRemoves: _*)
    // Each move (from, to) copies the child at position from into slot to, lining the copy up with
    // targetLessAdded before zipping.
    moves.foreach(move => {
      origLessRemovesWithMoves.update(move._2, origLessRemoves(move._1))
    })
    assert(origLessRemovesWithMoves.size == targetLessAdded.size, "diff sizes issue 2")

    val restdiff = origLessRemovesWithMoves
      .zip(targetLessAdded)
      .zipWithIndex
      .map {
        case ((l, r), index) =>
          doDiff(l._1, r._1, path :+ index)
      }
      .toSeq

    inspect foreach { id =>
      println(s"$id Original: " + original.length + " Target: " + target.length)
      println(s"$id Removed: " + removedIndexes.mkString(",") + " Added: " + addedIndexes.mkString(","))
      println(s"$id Moves: " + moves.mkString(","))
    }

    (moves, removedIndexes, addedIndexes, restdiff)

  }

  def diffProperties(original: Map[AttrKey, String], target: Map[AttrKey, String]): Patch = {

    val originalKeys = original.keySet
    val targetKeys = target.keySet
    val deleteKeys = originalKeys -- targetKeys
    val deletes = deleteKeys.map { k =>
      KeyValue(k, None)
    }
    val adds = target.toSeq.flatMap { pair =>
      // A key is emitted when it is absent from original or its value differs, so original a=1 and
      // target a=2 gives KeyValue(a, Some(2)).
      if (!original.get(pair._1).contains(pair._2)) {
        Seq(KeyValue(pair._1, Some(pair._2)))
      } else {
        Seq()
      }
    }
    KeyValuePatch.build(deletes.toSeq ++ adds)
  }

  def diffStyles(original: Map[String, String], target: Map[String, String]): Patch = {

    val originalKeys = original.keySet
    val targetKeys = target.keySet
    val deleteKeys = originalKeys -- targetKeys
    val deletes = deleteKeys.map { k =>
      StyleValue(k, None)
    }
    val adds = target.toSeq.flatMap { pair =>
      if (!original.get(pair._1).contains(pair._2)) {
        Seq(StyleValue(pair._1, Some(pair._2)))
      } else {
        Seq()
      }
    }
    StylePatch.build(deletes.toSeq ++ adds)
  }

  final case class Reorder(from: Int, to: Int)

}
