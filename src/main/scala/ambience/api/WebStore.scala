/*
 * Declares a store of named byte data with an expiry choice per entry, plus a run method that
 * turns a GravityRequest into a GravityResponse.
 */
package ambience
package api

import com.alvator.arch._
import com.alvator.gravity._

import monix.eval.Task

object WebStore {
  /**
   * Expiry choice for add: the default, a delay, or a point in time, both in milliseconds.
   */
  sealed trait Expires
  object Expires {
    object Default extends Expires
    final case class AfterMs(ms: Long) extends Expires
    final case class AtMs(ms: Long) extends Expires
  }  
}

trait WebStore {
  import WebStore._
  
  def add(name: String, bytes: DataBytes, expires: Expires = Expires.Default): Task[Unit]
  
  def contains(name: String): Task[Boolean]
  
  def get(name: String): DataBytes
  
  def remove(name: String): Task[Unit]
  
  def run(request: GravityRequest): Task[GravityResponse]
}
