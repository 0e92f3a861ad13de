package com.alvator.identity

import scala.io.StdIn

/** Prompts for a password and prints its hash, for password settings (e.g. the simple SSO server's users). */
object Hash {

  def main(args: Array[String]): Unit = {
    val prompt   = "Type password (no characters will be shown) and press Enter > "
    // Without a terminal (piped input) the password is read as a plain line.
    val password = Option(System.console) match {
      case Some(console) => String.valueOf(console.readPassword(prompt))
      case None          => Option(StdIn.readLine(prompt)).getOrElse("")
    }
    if (password.isEmpty) System.err.println("No password given")
    else println(UserManagement.encrypt("", password).value)
  }
}
