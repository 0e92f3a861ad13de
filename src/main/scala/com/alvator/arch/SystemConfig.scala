package com.alvator.arch

import com.typesafe.config.Config
import monix.execution.Scheduler

import scala.concurrent.ExecutionContext

/** The program's configuration and the executor its work runs on. */
trait SystemConfig {
  def config: Config
  def exeCxt: ExecutionContext
  def info: String
}

class CustomSysConfig(val config: Config) extends SystemConfig {
  lazy val exeCxt: Scheduler = Scheduler.global
  val info = "CustomSysConfig"
}
