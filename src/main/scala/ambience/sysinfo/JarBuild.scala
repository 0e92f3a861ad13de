package ambience.sysinfo

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

import java.io.File
import java.util.jar.JarFile
import scala.util.Try

/** The build a jar's manifest names (Implementation-Title, -Version, -Vendor). */
final case class JarBuild(title: String, version: String, vendor: String)

object JarBuild:
  given encoder: Encoder[JarBuild] = ConfiguredEncoder.derived(using Configuration.default)
  given decoder: Decoder[JarBuild] = ConfiguredDecoder.derived(using Configuration.default)

  /** The build of the jar file, when its manifest names a version. */
  def of(jar: File): Option[JarBuild] =
    Try(new JarFile(jar)).toOption.flatMap { jf =>
      try
        Option(jf.getManifest).map(_.getMainAttributes).flatMap { a =>
          def attr(n: String) = Option(a.getValue(n)).getOrElse("")
          Option.when(attr("Implementation-Version").nonEmpty)(
            JarBuild(attr("Implementation-Title"), attr("Implementation-Version"), attr("Implementation-Vendor")))
        }
      finally jf.close()
    }
