/*
 * Pairs a repository Path with the java.io.File for the same item.
 */
package ambience
package repository

import com.alvator.arch.Path
import java.io.File

final case class FileHandle(path: Path, file: File)
