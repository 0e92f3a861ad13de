/*
 * Encrypts a prompted password, a file's contents or command-line strings with Crypt.encrypt,
 * choosing the mode from the shape of the argument list. Results go to the console or to a file.
 */
package ambience.cli

import java.io.File

import com.alvator.arch.Crypt

object Encrypt extends CommandProcessor {
  val name = "encrypt"

  val help = "Encrypts text for use in etc/application.conf."

  val usage =
    """encrypt [-o path] prompts for a password and writes the encrypted value to a file
      |encrypt [-f inTextFile outTextFile] reads from inTextFile and writes the encrypted value to outTextFile
      |encrypt [quoted-string] (if no quoted-string, password will be prompted) writes encrypted value to the console""".stripMargin

  //==============================================================================================================
  def main(params: Seq[String]): Int = params.toList match {
    case Nil => {
      val password = String.valueOf(System.console.readPassword("Type password (no characters will be shown) and press Enter > "))
      println(Crypt.encrypt(password))
      0
    }

    // Files.write creates the output file or truncates an existing one.
    case "-o" :: path :: Nil => {
      val password = String.valueOf(System.console.readPassword("Type password (no characters will be shown) and press Enter > "))
      val encrypted = Crypt.encrypt(password)

      java.nio.file.Files.write(getFile(path).toPath, encrypted.getBytes(java.nio.charset.StandardCharsets.UTF_8))
      0
    }

    case "-f" :: inPath :: outPath :: Nil => {
      val contents = java.nio.file.Files.readString(getFile(inPath).toPath)
      val encrypted = Crypt.encrypt(contents)

      java.nio.file.Files.write(getFile(outPath).toPath, encrypted.getBytes(java.nio.charset.StandardCharsets.UTF_8))
      0
    }

    // Any other argument list lands here, so a lone "-f" or "-o" is itself encrypted and printed.
    case _ => {
      for (param <- params) println(param + " = " + Crypt.encrypt(param))
      0
    }

  }

  //==============================================================================================================
  def getFile(path: String): File = {
    // Relative paths always resolve under ./bin and are never checked for existence. For example,
    // "out.txt" becomes ./bin/out.txt.
    val file = new java.io.File(path)

    // relative paths are resolved against ./bin
    if (file.isAbsolute) file
    else {
      val binDir = new java.io.File("./bin")
      new File(binDir, path)
    }
  }

}
