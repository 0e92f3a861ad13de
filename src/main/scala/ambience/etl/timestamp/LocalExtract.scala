/*
 * Extract step that uses only the server's zone, with no zone setting.
 */
package ambience.etl.timestamp

object LocalExtract extends Extract("timestamp.LocalExtract", "local")
