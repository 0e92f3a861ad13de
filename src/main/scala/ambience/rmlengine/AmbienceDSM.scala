/*
 * Resolves data sources by name for a user and exposes them through a blocking DataSourceManager
 * interface backed by Monix tasks. AmbienceDSM blocks on AmbienceDSMT, which strips a
 * "repository:" prefix and then takes one of two paths. A name matching a configured regex gets a
 * dynamic-schema source; any other name is read from the file repository, falling back to a
 * dataset. Repository builds are cached with their file data, so later calls re-read a file only
 * when its last-modified time has changed. Each repository source is cloned for the requesting
 * user, and the cache is a plain mutable map shared by every call on one AmbienceDSMT.
 */
package ambience
package rmlengine

import scala.concurrent.Await
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

import api.Repository.FileData
import com.alvator.arch.Path
import com.alvator.data2.datasource.DataSourceDefinition
import com.typesafe.config.Config
import monix.eval.Task
import module.CurrentUser
import module.UserDB.User
import rml.AuthWrapper

class AmbienceDSM(config: Config) extends com.alvator.data2.DataSourceManager {

  val LoadTimeout: FiniteDuration = AmbienceDataSource.LoadTimeout

  /**
   * Built on first lookup and given this manager, which the clones in loadFromRepository are made
   * against.
   */
  lazy val dsmT = new AmbienceDSMT(config, this)

  override def getDataSource(context: com.alvator.data2.DataSourceManager, dsName: String): com.alvator.data2.IDataSource =
    CurrentUser.get match {
      case Some(user) =>
        // Blocks the calling thread while the task runs on the io scheduler; Await.result throws a
        // TimeoutException if loading exceeds LoadTimeout.
        Await.result(dsmT.getDataSource(user, context, dsName).runToFuture(RMLEngineModule.io), LoadTimeout)
      case None =>
        AmbienceDSM.log.error("No current user")
        // With no bound user, callers of the untyped interface get null, the same result as an
        // unknown dataset.
        null
    }

  def getDataSourceT(user: User, context: com.alvator.data2.DataSourceManager, dsName: String): Task[Option[com.alvator.data2.IDataSource]] =
    // Option(_) turns the null from loadFromDataset into None.
    dsmT.getDataSource(user, context, dsName).map(Option(_))
}

object AmbienceDSM extends com.alvator.arch.LoggingHelper2 {
  final case class DSFileData(fd: FileData, ds: com.alvator.data2.IDataSource)
}

class AmbienceDSMT(config: Config, dsm: com.alvator.data2.DataSourceManager) extends com.alvator.arch.LoggingHelperT {
  import AmbienceDSM.{DSFileData, log => log2}

  private val cache = new collection.mutable.HashMap[String, DSFileData]

  /**
   * Each configured string is compiled as a regex; invalid patterns are logged and dropped rather
   * than failing construction.
   */
  val dynamicSchemas =
    config
      .getStringList("ambience.rml-engine.dynamic-schema")
      .asScala
      .flatMap(s =>
        Try(java.util.regex.Pattern.compile(s)) match {
          case Success(re) => Some(re)
          case Failure(ex) =>
            log2.warn(s"""Can't parse "$s": $ex""")
            None
        }
      )
      .toList

  def getDataSource(
      user: User,
      context: com.alvator.data2.DataSourceManager,
      dsName: String
  ): Task[com.alvator.data2.IDataSource] = {

    // Remove "repository:" prefix, if it exists
    val noPrefixName = dsName.stripPrefix("repository:")

    // matches() needs the whole name to match, so pattern "tmp_.*" accepts "tmp_a" but not
    // "x_tmp_a".
    if (dynamicSchemas.exists(_.matcher(noPrefixName).matches())) {
      log2.info(s"Using dynamic schema for $noPrefixName")
      Task(new AmbienceDynamicDataSource(user, noPrefixName))
    } else {
      // Try loading from file repository
      loadFromRepository(user, context, noPrefixName).flatMap {
        case Some(ds) => Task.now(ds)
        // Datasets are tried only when the repository has no readable file or the build failed.
        case None     => loadFromDataset(user, noPrefixName)
      }
    }
  }

  def loadFromDataset(
      user: User,
      name: String
  ): Task[com.alvator.data2.IDataSource] =
    // Yields null when the dataset is not found, after logging an error.
    for {
      optds <- AmbienceDataSource.load(user, name)
      _ <- if (optds.isDefined) log.infoT(s"Loaded dataset $name")
          else log.errorT(s"Can't find datasource $name")
    } yield optds.orNull

  def loadFromRepository(
      user: User,
      context: com.alvator.data2.DataSourceManager,
      name: String
  ): Task[Option[com.alvator.data2.IDataSource]] = {

    val tOptDs: Task[Option[com.alvator.data2.IDataSource]] =
      log.debugElapsedTimeT("loadFromRepository") {
        // A cached entry leads to a modification check instead of a full read.
        cache.get(name) match {
          case None      => doLoadFromRepository(user, context, name)
          case Some(rfd) => doUpdateFromRepository(user, context, rfd)
        }
      }

    // Clone the ds as the given user
    tOptDs.map(_.map(ds => CurrentUser.withUser(user)(DataSourceDefinition.clone(dsm, ds))))
  }

  def doLoadFromRepository(
      user: User,
      context: com.alvator.data2.DataSourceManager,
      name: String
  ): Task[Option[com.alvator.data2.IDataSource]] =
    optLoadFile(user, Path(name)).map {
      case Some(fileData) => loadBytes(user, context)(fileData)
      case None           => None
    }

  def optLoadFile(user: User, path: Path): Task[Option[FileData]] = {
    val repository = com.alvator.arch.Elixir.get[api.Repository]
    import repository.readFileDataT
    readFileDataT(user, path)
      .map(Some(_))
      .onErrorRecover { case ex =>
        log2.warn(s"Can't read repository file $path: $ex")
        None
      }
  }

  def doUpdateFromRepository(
      user: User,
      context: com.alvator.data2.DataSourceManager,
      rfd: DSFileData
  ): Task[Option[com.alvator.data2.IDataSource]] = {
    val repository = com.alvator.arch.Elixir.get[api.Repository]
    import repository.readFileDataIfModifiedT
    readFileDataIfModifiedT(user, rfd.fd.path, rfd.fd.lastModified)
      .map {
        case Some(fd) => loadBytes(user, context)(fd)
        // An unmodified file reuses the cached source without rebuilding it.
        case None     => Some(rfd.ds)
      }
  }

  def loadBytes(
      user: User,
      context: com.alvator.data2.DataSourceManager
  )(fd: FileData): Option[com.alvator.data2.IDataSource] = {
    log2.info(s"Repository file ${fd.path} found with size ${fd.bytes.length}")
    try {
      AuthWrapper.withUser(user) {
        val ds = log2.debugElapsedTime(s"building ${fd.path}") {
          com.alvator.data2.DSUtil2.load(context, fd.bytes)
        }
        // Only successful builds are cached; on failure the old entry and timestamp remain, so a
        // changed file is read and rebuilt again on the next call.
        cache.put(fd.path.toString(), DSFileData(fd, ds))
        Some(ds)
      }
    } catch {
      case ex: Exception =>
        log2.error(s"Can't load datasource ${fd.path} from repository: $ex", ex)
        None
    }
  }
}
