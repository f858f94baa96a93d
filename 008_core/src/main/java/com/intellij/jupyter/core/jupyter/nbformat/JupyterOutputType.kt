/*
 * Lists the four output kinds, each with the string used for it in notebook JSON.
 */
package com.intellij.jupyter.core.jupyter.nbformat

enum class JupyterOutputType(val value: String) {
  STREAM("stream"),
  DISPLAY_DATA("display_data"),
  EXECUTE_RESULT("execute_result"),
  ERROR("error");

  companion object {
    private val valuesByValue = entries.associateBy { it.value }
    /**
     * Looks a kind up by its string. An unknown string throws IllegalStateException through
     * error().
     */
    fun byValue(value: String) = valuesByValue[value] ?: error("Unknown output type $value")
  }

}
