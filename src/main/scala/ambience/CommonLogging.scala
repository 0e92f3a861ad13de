/*
 * Makes the inherited LoggingHelper2 behaviour available as a concrete ambience class, adding no
 * members of its own.
 */
package ambience

import com.alvator.arch.LoggingHelper2

class CommonLogging extends LoggingHelper2
