/*
 * Turns the text the kernel returns for variable requests into debugger values, child lists and
 * array chunks, using the pydev protocol parser and the caller's frame accessor. Frame listings
 * are sorted only at top level, linked to their parent and given data-frame column info before
 * they fill the variables tree. Async loads hand each parsed value back to the request at the same
 * position. Single-value and array parsing throw on empty or unparsable text, while frame listing
 * logs the problem and returns null.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.py.variables.toolwindow.JupyterVarsSorter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.pydev.ProtocolParser
import com.jetbrains.python.debugger.values.CannotRetrieveColumnDataException
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import com.jetbrains.python.debugger.values.getInformationColumns

object JupyterVarsFrameParser {
  /**
   * An empty result is reported through JupyterExecutionException; any parser failure is rethrown
   * as a plain Exception whose message holds the raw result.
   */
  fun parseVar(result: String, frameAccessor: PyFrameAccessor): PyDebugValue {
    if (result.isEmpty()) {
      throw JupyterExecutionException(JupyterBundle.message("jupyter.failed.to.evaluate.expression", result))
    } else {
      try {
        return ProtocolParser.parseValue(result, frameAccessor)
      }
      catch (e: Exception) {
        throw Exception("Failed to evaluate expression: $result")
      }
    }
  }

  fun parseFrameVars(
    result: String,
    parentValue: PyDebugValue?,
    frameAccessor: PyFrameAccessor,
  ): XValueChildrenList? {

    if (result.isEmpty()) {
      Logger.getInstance(JupyterVarsFrameParser::class.java).warn("Failed to load Jupyter variables: result is empty")
      return null
    }
    try {
      val values = ProtocolParser.parseValues(result, frameAccessor)
      var sortedValues: List<PyDebugValue> = values
      // Call sort only when we are calling this function to populate top-level frame variables.
      // parentValue is null if we are populating top-level frame variables.
      val projectFound = frameAccessor.project
      // Sorting needs the project from the frame accessor, so without one the top-level order
      // stays as parsed.
      if (parentValue == null && projectFound != null) {
        sortedValues = JupyterVarsSorter.sort(values, projectFound)
      }

      val variables = XValueChildrenList(sortedValues.size)
      for (value in sortedValues) {
        if (parentValue != null) {
          value.parent = parentValue
        }
        // Column info is looked up only for a data frame that is not itself a child of a data
        // frame.
        if (value is DataFrameDebugValue && parentValue !is DataFrameDebugValue) {
          handleDataFrameDebugValue(value)
        }
        value.setFrameAccessor(frameAccessor)
        // Each value is keyed by its visible name in the children list.
        variables.add(value.visibleName, value)
      }
      return variables
    }
    catch (e: Exception) {
      Logger.getInstance(JupyterVarsFrameParser::class.java).warn("Failed to load Jupyter variables: $result", e)
      return null
    }
  }

  /**
   * A failure to read columns is only logged; the value is still added to the list, just without
   * column completion.
   */
  private fun handleDataFrameDebugValue(dataFrameDebugValue: DataFrameDebugValue) {
    try {
      val informationColumns = dataFrameDebugValue.value?.getInformationColumns()
      if (informationColumns != null) {
        dataFrameDebugValue.setColumns(informationColumns)
      }
    }
    catch (e: CannotRetrieveColumnDataException) {
      Logger.getInstance(JupyterVarsFrameParser::class.java).warn("Can't retrieve column data. Columns' completion won't be available.")
    }
  }

  fun parseAsyncValues(result: String, vars: MutableList<out PyFrameAccessor.PyAsyncValue<String>>, frameAccessor: PyFrameAccessor): Unit {
    try {
      val debugValues: List<PyDebugValue> = ProtocolParser.parseValues(result, frameAccessor)
      // Results are paired with requests by index, so the kernel must answer in the order the
      // names were sent by LoadAsyncVariablesCommand.
      for (i in debugValues.indices) {
        vars[i].callback.ok(debugValues[i].value)
      }
    }
    catch (e: Exception) {
      for (v in vars) {
        v.callback.error(PyDebuggerException(result))
      }
    }
  }

  /**
   * Follows the same error rules as parseVar, but the empty case names varName rather than the
   * result.
   */
  fun parseArrayChunk(result: String, varName: String, frameAccessor: PyFrameAccessor): ArrayChunk {
    if (result.isEmpty()) {
      throw JupyterExecutionException(JupyterBundle.message("jupyter.failed.to.load.variable", varName))
    }
    else {
      try {
        return ProtocolParser.parseArrayValues(result, frameAccessor)
      }
      catch (e: Exception) {
        throw Exception("Failed to load array: $result")
      }
    }
  }
}
