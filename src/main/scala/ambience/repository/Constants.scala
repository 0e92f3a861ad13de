/*
 * Holds shared size constants; OneMB is 1,048,576 bytes.
 */
package ambience
package repository

object Constants:
  val OneMB                  = 1024 * 1024
  
end Constants
