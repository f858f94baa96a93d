package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyDebugValue

/**
 * Keeps all values that are currently visible and could have inline hints.
 */
internal class JupyterFrameValues(val scopeOwner: ScopeOwner?) {
  /**
   * Insertion order is kept; a repeated name replaces the value but keeps its first position.
   */
  private val data: MutableMap<String, PyDebugValue> = LinkedHashMap<String, PyDebugValue>()

  /**
   * Merges into existing data: names missing from frameVars keep their old values and are never
   * removed.
   */
  @Synchronized
  fun update(frameVars: XValueChildrenList) {
    for (i in 0 until frameVars.size()) {
      val name: String = frameVars.getName(i)
      val value: XValue = frameVars.getValue(i)
      if (value is PyDebugValue && !isIgnoredType(value)) {
        data[name] = value
      }
    }
  }

  /**
   * A value with no type is treated as ignored.
   */
  private fun isIgnoredType(value: PyDebugValue): Boolean {
    val type: String? = value.type
    if (type != null) {
      if (IGNORED_TYPES.contains(type)) return true
      if (IGNORED_TYPES_CONTAIN.any { type.contains(it) }) return true
    } else {
      return true
    }
    return false
  }

  @Synchronized
  fun getValue(name: String): PyDebugValue? {
    return data[name]
  }


  companion object {
    /**
     * Converts frame data to a list of PyDebugValues.
     *
     * @param frameVars The frame variables to filter.
     * @return The values that are not of ignored types, one per variable name.
     */
    fun filterFrameVars(frameVars: XValueChildrenList): List<PyDebugValue> {
      // A temporary instance used only for filtering and de-duplicating by name.
      val frameValues = JupyterFrameValues(scopeOwner = null)
      frameValues.update(frameVars)

      return frameValues.data.values.toList()

    }
  }
}
