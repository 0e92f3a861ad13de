package com.alvator.js

import org.mozilla.javascript.{Context, Scriptable}

/**
 * Runs data-source scripts with Rhino. Each thread has a stack of scopes: a script runs in the
 * scope on top, whose parent chain ends in Rhino's standard objects.
 */
class JavaScriptEngine private ():
  private val scopes = ThreadLocal.withInitial(() => new java.util.ArrayDeque[Scriptable]())

  def pushScope(s: Scriptable): Unit =
    if s.getParentScope == null then
      s.setParentScope(scopes.get.peek() match
        case null => withContext(_.initStandardObjects())
        case top  => top)
    scopes.get.push(s)

  def popScope(): Unit = scopes.get.pop()

  /** Evaluates the script in the current scope (standard objects only when none was pushed). */
  def eval(script: String, name: String): AnyRef = withContext { cx =>
    val scope = Option(scopes.get.peek()).getOrElse(cx.initStandardObjects())
    Context.jsToJava(cx.evaluateString(scope, script, name, 1, null), classOf[Object])
  }

  private def withContext[T](f: Context => T): T =
    val cx = Context.enter()
    try f(cx) finally Context.exit()

object JavaScriptEngine:
  private val instance = new JavaScriptEngine()
  def getInstance(): JavaScriptEngine = instance
