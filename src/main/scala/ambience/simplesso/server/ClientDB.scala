/*
 * Looks up a client record by id asynchronously, yielding an optional result.
 */
package ambience.simplesso.server

import ambience.simplesso.server.ServerModel.{ClientId, ClientRecord}

import scala.concurrent.Future

trait ClientDB {
  def get(id: ClientId): Future[Option[ClientRecord]]
}
