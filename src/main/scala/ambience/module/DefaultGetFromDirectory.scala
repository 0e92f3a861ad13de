/*
 * Binds the directory-serving implementation to the project's configured web root, adding logging.
 */
package ambience.module

import com.alvator.arch.LoggingHelper2

class DefaultGetFromDirectory(projectConfig: ProjectConfig)
    extends GetFromDirectoryImpl(projectConfig.WebRootDir) with LoggingHelper2 {}
