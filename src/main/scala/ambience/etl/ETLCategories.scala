package ambience.etl

import com.alvator.arch.LoggingHelper2


/**
 * The step categories. At start each one in the build registers its steps (register()); a category whose object
 * is not in the build, or whose register() fails (a service it needs is missing), is left out and logged.
 */
object ETLCategories extends LoggingHelper2 {
  val Names: List[String] = List(
    "ambience.etl.amb.AmbienceCategory",
    "ambience.etl.array.ArrayCategory",
    "ambience.etl.array.reduce.ArrayReduceCategory",
    "ambience.etl.azure.AzureCategory",
    "ambience.etl.binary.BinaryCategory",
    "ambience.etl.binarystore.BinaryStoreCategory",
    "ambience.etl.booleanops.BooleanCategory",
    "ambience.etl.chore.ChoreCategory",
    "ambience.etl.compare.CompareCategory",
    "ambience.etl.config.ConfigCategory",
    "ambience.etl.csv.CSVCategory",
    "ambience.etl.daemon.ETLDaemonCategory",
    "ambience.etl.data.DataCategory",
    "ambience.etl.dateops.DateCategory",
    "ambience.etl.external.ExternalCategory",
    "ambience.etl.file.FileCategory",
    "ambience.etl.filter.FilterCategory",
    "ambience.etl.gis.GISCategory",
    "ambience.etl.image.ImageCategory",
    "ambience.etl.jdbc.JDBCCategory",
    "ambience.etl.join.JoinCategory",
    "ambience.etl.json.JsonCategory",
    "ambience.etl.mail.MailCategory",
    "ambience.etl.mongodb.MongoDBCategory",
    "ambience.etl.nullops.NullCategory",
    "ambience.etl.number.NumberCategory",
    "ambience.etl.number.decimalops.DecimalCategory",
    "ambience.etl.number.floatops.FloatCategory",
    "ambience.etl.number.integerops.IntegerCategory",
    "ambience.etl.number.longops.LongCategory",
    "ambience.etl.pdf.PdfCategory",
    "ambience.etl.queue.QueueCategory",
    "ambience.etl.rest.RESTCategory",
    "ambience.etl.result.ResultCategory",
    "ambience.etl.rml.RmlCategory",
    "ambience.etl.s3.S3Category",
    "ambience.etl.s3v2.S3Category",
    "ambience.etl.security.SecurityCategory",
    "ambience.etl.sequence.SequenceCategory",
    "ambience.etl.src.SourceCategory",
    "ambience.etl.string.StringCategory",
    "ambience.etl.structure.StructureCategory",
    "ambience.etl.test.TestCategory",
    "ambience.etl.timeops.TimeCategory",
    "ambience.etl.timestamp.TimeStampCategory",
    "ambience.etl.webstore.WebStoreCategory",
    "ambience.etl.xlsx.XlsxCategory",
    "ambience.etl.xml.XMLCategory",
    "ambience.dsengine.etl.DataSourceCategory",
    "ambience.queuemonitor.etl.QueueMonitorCategory",
    "ambience.scheduler.etl.SchedulerCategory",
    "ambience.secrets.etl.SecretsCategory"
  )

  /** The category object of that name, if it is in the build (and its object can be made). */
  def load(name: String): Option[ETLNodeCategory] =
    attempt(Class.forName(name + "$", true, getClass.getClassLoader).getField("MODULE$").get(null)) match {
      case Right(c: ETLNodeCategory) => Some(c)
      case Right(_)                  => log.warn(s"$name is not a step category"); None
      case Left(_: ClassNotFoundException) => log.debug(s"Step category $name is not in the build"); None
      case Left(ex)                  => log.warn(s"Step category $name not available: $ex"); None
    }

  /** Registers the steps of every category available; gives their definitions, for the designer's palette. */
  def registerAll(): List[ETLStepCategory] = synchronized {
    Names.flatMap(name => load(name).flatMap { c =>
      attempt { c.register(); c.definition } match {
        case Right(d) => Some(d)
        case Left(ex) => log.warn(s"Step category $name not registered: $ex"); None
      }
    })
  }

  /** A category's object failing to start (a setting it reads is missing) is a LinkageError: caught too. */
  private def attempt[A](a: => A): Either[Throwable, A] =
    try Right(a) catch { case ex: (Exception | LinkageError) => Left(ex) }
}
