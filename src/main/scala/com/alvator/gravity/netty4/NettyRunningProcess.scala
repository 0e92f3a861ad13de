/*
 * Wraps a NettyServer as a RunningProcess whose shutdown simply hands back the server's own
 * shutdown Task.
 */
package com.alvator.gravity.netty4

import monix.eval.Task

class NettyRunningProcess(server: NettyServer) extends RunningProcess {
  def shutdownT(): Task[Unit] = server.shutdown
}
