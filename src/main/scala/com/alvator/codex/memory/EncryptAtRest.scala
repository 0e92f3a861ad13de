package com.alvator.codex.memory

import ambience.framework.AESCipher
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.{Config, ConfigFactory}

import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import scala.util.Try

/**
 * AES encryption of what the in-memory store keeps on disk. The secret is `ambience.codex.secret` when set, else a
 * random one made on first use and kept in the file `.codex-key` of the store's folder, so that a later process on
 * the same folder can read what an earlier one wrote.
 */
object EncryptAtRest extends LoggingHelper2 {

  private lazy val secret: AESCipher.Secret = AESCipher.Secret {
    val config = Try(Elixir.get[Config]).getOrElse(ConfigFactory.load())
    if (config.hasPath("ambience.codex.secret")) config.getString("ambience.codex.secret")
    else keyFileSecret(new File(InMemoryCodexDB.root(config), ".codex-key"))
  }

  private def keyFileSecret(file: File): String = synchronized {
    if (!file.isFile) {
      file.getParentFile.mkdirs()
      val bytes = new Array[Byte](32)
      new SecureRandom().nextBytes(bytes)
      Files.write(file.toPath, Base64.getEncoder.encode(bytes))
      log.info(s"Created the store key ${file.getPath}")
    }
    new String(Files.readAllBytes(file.toPath), "UTF-8").trim
  }

  def encrypt(bytes: Array[Byte]): Array[Byte] = AESCipher.encrypt(secret, bytes)

  def decrypt(bytes: Array[Byte]): Array[Byte] = AESCipher.decrypt(secret, bytes)
}
