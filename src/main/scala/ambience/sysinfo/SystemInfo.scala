/*
 * Builds this server's SystemInfo reply from config, registered services, Java properties and the
 * class path, and upserts it keyed by the system id. The jar lists are computed once, and build
 * reads them on each call. ClusterInfo calls saveT at module start and before each listing, then
 * compares the fingerprints built here across servers.
 */
package ambience
package sysinfo

import ambience.module.ModuleControl
import ambience.queue.SystemQueueManager
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.info.RunInfo
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import com.alvator.mongodb.BsonUtils
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

import java.io.File
import java.util.{Locale, TimeZone}
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * This server's entry of the cluster: versions, run, licensee, modules, job engines, Java settings and the jars of
 * the class path with their checksums. It is kept as the document `_id = systemId` of the collection "SystemInfo".
 */
class SystemInfo(module: SysInfoModule) extends LoggingHelper2 {
  import module.projectConfig

  /**
   * Collection name; ClusterInfo reads every server's entry from it.
   */
  val Collection = "SystemInfo"

  /**
   * Properties reported in javaSettings; an unset property shows as "".
   */
  private val JavaProperties = List("java.version", "java.vendor", "java.home", "java.vm.name", "os.name", "os.arch",
    "os.version", "user.name", "user.dir", "file.encoding")

  /** The class path's jar files: the product's own (holding ambience or com.alvator classes), then the others. */
  lazy val (jars: List[JarInfo], extJars: List[JarInfo]) = {
    // Only existing files ending in .jar are kept, with duplicate paths removed; directories on
    // the class path are skipped.
    val files = sys.props.getOrElse("java.class.path", "").split(File.pathSeparator).toList
      .map(new File(_)).filter(f => f.isFile && f.getName.endsWith(".jar")).distinct
    val (own, ext) = files.partition(isProductJar)
    (own.map(jarInfo), ext.map(jarInfo))
  }

  /**
   * A jar counts as product when any entry's path starts with ambience/ or com/alvator/. A jar
   * that cannot be opened counts as external.
   */
  private def isProductJar(f: File): Boolean = Try {
    val jf = new java.util.jar.JarFile(f)
    try jf.entries.asScala.exists(e => e.getName.startsWith("ambience/") || e.getName.startsWith("com/alvator/"))
    finally jf.close()
  }.getOrElse(false)

  /**
   * The checksum is "" when it cannot be computed. The build is None unless the manifest names an
   * Implementation-Version.
   */
  private def jarInfo(f: File) = JarInfo(f.getName, Try(Checksum(f)).getOrElse(""), JarBuild.of(f))

  /**
   * Checksums are sorted before joining, so class-path order does not change the fingerprint:
   * checksums "b","a" are hashed as "a\nb".
   */
  private def fingerprint(list: List[JarInfo]): String = Checksum(list.map(_.checksum).sorted.mkString("\n"))

  def mongoDBSettings: MongoDBSettings = {
    val mongo = projectConfig.config.getConfig("elixir.mongo")
    // the connection string may carry credentials: only its hosts are shown
    val hosts = Try(new com.mongodb.ConnectionString(mongo.getString("uri")).getHosts.asScala.mkString(",")).getOrElse("")
    // Hosts are "" when the configured URI cannot be parsed.
    MongoDBSettings(List("hosts" -> hosts, "database" -> projectConfig.MongoDatabase))
  }

  /**
   * Empty when no SystemQueueManager is registered. Engines are listed by sorted id, each paired
   * with the manager's full list of job types.
   */
  def jobEngines: List[JobEngine] = Try(Elixir.get[SystemQueueManager]).toOption.toList.flatMap { m =>
    m.engineIds.toList.sorted.map(JobEngine(_, m.jobTypes.map(_.value)))
  }

  /**
   * Throws if ModuleControl is not registered. Run falls back to 0 and extras to an empty set when
   * unavailable. The licensee shows only for a valid, active licence. fingerprint covers all jars
   * while elxFingerprint covers product jars alone.
   */
  def build: JsonResponse = {
    val control = Elixir.get[ModuleControl]
    JsonResponse(
      _id = ClusterInfo.SystemId.getValue,
      now = module.now,
      version = projectConfig.ElxVersion,
      release = projectConfig.ElxRelease,
      run = Try(Elixir.get[RunInfo].runId).getOrElse(0),
      pid = ProcessHandle.current.pid.toString,
      licence = if (control.isValid() && control.isActive) control.licensee else "",
      locale = Locale.getDefault.toString,
      timeZone = TimeZone.getDefault.getID,
      mongoDBSettings = mongoDBSettings,
      modules = projectConfig.ModuleClasses.map(_.id),
      jobEngines = jobEngines,
      javaSettings = JavaSettings(JavaProperties.map(p => JavaSetting(p, sys.props.getOrElse(p, "")))),
      jars = jars,
      extJars = extJars,
      fingerprint = fingerprint(jars ++ extJars),
      elxFingerprint = fingerprint(jars),
      extras = Try(projectConfig.config.getStringList("ambience.modules.sysinfo.extras").asScala.toSet).getOrElse(Set.empty))
  }

  /** Writes this server's entry. */
  def saveT: Task[Unit] = for {
    // Wrapping build in Task turns its exceptions into a failed Task instead of a throw at the
    // call site.
    info <- Task(build)
    cltn <- Elixir.get[CodexDB].getCodexCollection(Collection)
    // Keyed by system id, so each server keeps one document, replaced on every save. The reply
    // goes through JSON to become BSON.
    _    <- cltn.upsertOneT(Eq("_id", ClusterInfo.SystemId), Document(BsonUtils.fromJson(info.asJson.noSpaces)))
  } yield ()
}
