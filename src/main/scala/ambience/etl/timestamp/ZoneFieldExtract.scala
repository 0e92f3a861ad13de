/*
 * Extract step reading each record's zone from the field zoneField names.
 */
package ambience.etl.timestamp

object ZoneFieldExtract extends Extract("timestamp.ZoneFieldExtract", "zoneField")
