/*
 * Turns raw workbook bytes into an XSSFWorkbook. When a password is given, the bytes are first
 * unwrapped and decrypted from their encryption container.
 */
package ambience.etl.xlsx

import java.io.ByteArrayInputStream

import org.apache.poi.poifs.crypt.EncryptionInfo
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object LoadXlsx:

  def apply(
    bytes:    Array[Byte],
    password: String
  ): XSSFWorkbook =
    val bais = ByteArrayInputStream(bytes)
    // An empty password means the bytes are parsed directly as an unencrypted package.
    if password.nonEmpty then
      val fs      = POIFSFileSystem(bais)
      val encInfo = new EncryptionInfo(fs)
      val dec     = encInfo.getDecryptor
      // A wrong password is rejected here, before any decrypted stream is opened.
      if !dec.verifyPassword(password) then
        throw IllegalArgumentException("Incorrect password for encrypted workbook")
      val dataStream = dec.getDataStream(fs)
      new XSSFWorkbook(dataStream)
    else new XSSFWorkbook(bais)
