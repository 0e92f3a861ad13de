package ambience.module

import java.io.File

object ModuleControlMain {
  def main(args: Array[String]): Unit = {
    // Exactly two arguments, an input and an output config file, are required.
    if (args.length != 2) {
      println("Usage: ModuleControlMain in.conf out.conf")
      System.exit(-1)
    } else {
      ModuleControl.sign(new File(args(0)), new File(args(1)))
    }
  }
}
