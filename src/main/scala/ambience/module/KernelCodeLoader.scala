package ambience.module

import java.io.File

import com.alvator.arch.Elixir
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

/** The client script of the core pages (error page, frame), js/elx-kernel-client-(fast)opt.js in the web root. */
object KernelCodeLoader {

  lazy val codeLoader: CodeLoader = new DynamicCodeLoader(new CodeLoader.Options {
    def WebScript: String = "js/elx-kernel-client-fastopt.js"
    def WebRootDir: File = Elixir.get[ProjectConfig].WebRootDir
  })
}
