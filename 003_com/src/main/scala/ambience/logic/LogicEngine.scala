package ambience
package logic

/**
 * Shared default instance, so callers need not construct their own engine.
 */
object LogicEngine extends LogicEngine
