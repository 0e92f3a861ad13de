package ambience
package logic

/** The rule engine. No caller in the code evaluates rules, so it has no members yet. */
trait LogicEngine

/**
 * Shared default instance, so callers need not construct their own engine.
 */
object LogicEngine extends LogicEngine
