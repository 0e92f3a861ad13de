package ambience.module

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.{Handler, Segment}
import monix.eval.Task

import scala.util.{Failure, Success, Try}

/** A module: its id (the first path segment of its routes), name, landing url and route. */
trait Module {
  def id: String
  def name: String
  def url: String
  def route: Handler
}

object Module extends LoggingHelper2 {

  /** A configured module: its key under ambience.modules and the class that implements it. */
  final case class ModuleClass(id: String, className: String)

  /** A module that could not be built. */
  final case class ModuleError(id: String, className: String, message: String)

  /**
   * Builds each module through Elixir, which fills its constructor parameters from the registry. A class that cannot
   * be loaded or built is logged and kept in errors; the others serve their routes.
   */
  def build(classes: List[ModuleClass]): ModuleRegister = {
    val built = classes.map(mc => create(mc))
    Register(built.collect { case Right(m) => m }, built.collect { case Left(e) => e })
  }

  private def create(mc: ModuleClass): Either[ModuleError, Module] =
    Try {
      val cls = Class.forName(mc.className, true, Thread.currentThread.getContextClassLoader)
      if (!classOf[Module].isAssignableFrom(cls)) throw new IllegalArgumentException(s"${mc.className} is not a Module")
      val moduleClass = cls.asInstanceOf[Class[Module]]
      Elixir.register(moduleClass, moduleClass)
      Elixir.get(moduleClass)
    } match {
      case Success(module) =>
        log.info(s"Module ${mc.id}: ${module.name} (${mc.className})")
        Right(module)
      case Failure(ex) =>
        // constructor failures come wrapped in an InvocationTargetException
        val cause = Option(ex.getCause).getOrElse(ex)
        log.error(s"Module ${mc.id} (${mc.className}) not built: $cause", cause)
        Left(ModuleError(mc.id, mc.className, cause.toString))
    }

  /**
   * The built modules. A module's route is taken on its first request, when everything it uses is registered, and
   * a failure there fails that request only.
   */
  final case class Register(modules: Seq[Module], errors: Seq[ModuleError]) extends ModuleRegister {

    lazy val routeMap: Map[Segment, Handler] = modules.flatMap { m =>
      val main: Handler = request => Task.defer(m.route(request))
      val extra = m match {
        case s: ExtraRouteSupplier =>
          Try(s.extraRoutes).fold(ex => { log.error(s"Module ${m.id} extra routes: $ex", ex); Nil }, identity)
            .map(r => r.id -> r.route)
        case _ => Nil
      }
      (Segment(m.id) -> main) :: extra
    }.toMap

    def module(name: String): Option[Module] = modules.find(_.id == name)
  }
}
