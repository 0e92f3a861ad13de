/*
 * Serializes a workbook to bytes and closes it, so the workbook cannot be reused afterwards. With
 * a non-empty password, those plain bytes are reopened as a package and saved through an
 * agile-mode encryptor into a fresh POIFS container, whose serialized form is returned instead.
 */
package ambience.etl.xlsx

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream }

import com.alvator.arch.ARM
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.poifs.crypt.{ EncryptionInfo, EncryptionMode }
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object SaveXlsx:

  def apply(
    wb:       XSSFWorkbook,
    password: String,
  ): Array[Byte] =
    val bytes = apply(wb)
    if password.nonEmpty then
      val fs      = POIFSFileSystem()
      val encInfo = new EncryptionInfo(EncryptionMode.agile)
      val enc     = encInfo.getEncryptor
      enc.confirmPassword(password)

      // The package and the encryptor stream are managed by ARM within this block, which finishes
      // before the filesystem is written out below.
      ARM.run: arm =>
        val opc =arm.manage(OPCPackage.open(new ByteArrayInputStream(bytes)))
        val os = arm.manage(enc.getDataStream(fs))
        opc.save(os)

      val baos = new ByteArrayOutputStream()
      fs.writeFilesystem(baos)
      baos.toByteArray
    else bytes
  end apply

  def apply(wb: XSSFWorkbook): Array[Byte] =
    val baos = new ByteArrayOutputStream()
    wb.write(baos)
    wb.close()
    baos.toByteArray
end SaveXlsx
