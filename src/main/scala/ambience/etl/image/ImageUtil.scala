/*
 * Maps JPEG, PNG and GIF MIME types to file extensions, and any other type to None.
 */
package ambience.etl.image

import com.alvator.arch.{MimeType, MimeTypes}

object ImageUtil:
  def imageExt(mt: MimeType) =
    mt match
      case MimeTypes.JPEG => Some("jpg")
      case MimeTypes.PNG => Some("png")
      case MimeTypes.GIF => Some("gif")
      case _ => None
