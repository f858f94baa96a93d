/*
 * Holds the debugger frame variables worth showing inline, keyed by name, and drops type-like
 * values such as classes, modules and functions. The filtering is shared by instance updates and
 * the static filterFrameVars helper.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyDebugValue

/**
 * Matched exactly against the value's type string.
 */
private val IGNORED_TYPES = listOf("class", "method", "module", "type")
/**
 * Matched as a substring, so any type containing "function" is ignored.
 */
private val IGNORED_TYPES_CONTAIN = listOf("function")

class JupyterFrameValues internal constructor(val scopeOwner: ScopeOwner?) {
  private val data: MutableMap<String, PyDebugValue> = mutableMapOf()

  @Synchronized
  fun update(frameVars: XValueChildrenList) {
    for (i in 0 until frameVars.size()) {
      val name = frameVars.getName(i)
      val value = frameVars.getValue(i)

      // A later update with the same name overwrites the earlier value.
      if (value is PyDebugValue && !isIgnoredType(value)) {
        data[name] = value
      }
    }
  }

  private fun isIgnoredType(value: PyDebugValue): Boolean {
    // A value with no type is ignored rather than kept.
    val type = value.type ?: return true
    if (type in IGNORED_TYPES) {
      return true
    }
    return IGNORED_TYPES_CONTAIN.any { type.contains(it) }
  }

  @Synchronized
  fun getValue(name: String): PyDebugValue? = data[name]

  companion object {
    fun filterFrameVars(frameVars: XValueChildrenList): List<PyDebugValue> {
      val frameValues = JupyterFrameValues(null)
      frameValues.update(frameVars)
      // Values come out in first-insertion order of their names, each holding its latest value.
      return frameValues.data.values.toList()
    }
  }
}
