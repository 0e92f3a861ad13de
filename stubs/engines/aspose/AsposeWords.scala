// Stands in for the Aspose.Words wrapper (DOCX to PDF conversion, a commercial product): not available, so off;
// the DOCX engine then renders DOCX only (ambience.docx-engine.aspose.enabled stays false).
package aspose

object AsposeWords:
  def asposeEnabled: Boolean = false
