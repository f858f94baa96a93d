/*
 * Turns the text returned by notebook variable commands into debugger objects through
 * ProtocolParser, and each function sets its own failure policy. Single values and array chunks
 * throw on empty or unparseable output. Frame listings log a warning and return null. Async
 * results go to per-value callbacks instead of a return value. Parsed frame values are bound to
 * the given accessor and parent, and dataframes not nested in another dataframe get their column
 * info filled in.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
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

  fun parseVar(result: String, frameAccessor: PyFrameAccessor): PyDebugValue {
    if (result.isEmpty()) throw JupyterExecutionException(
      JupyterBundle.message(
        "jupyter.failed.to.evaluate.expression",
        result
      )
    )
    try {
      return ProtocolParser.parseValue(result, frameAccessor)
    }
    catch (_: Exception) {
      // The original parse exception is dropped, and only the raw output is kept in the message.
      throw Exception("Failed to evaluate expression: $result")
    }
  }

  fun parseFrameVars(result: String, parentValue: PyDebugValue?, frameAccessor: PyFrameAccessor): XValueChildrenList? {
    if (result.isEmpty()) {
      Logger.getInstance(this::class.java).warn("Failed to load Jupyter variables: result is empty")
      return null
    }
    try {
      val values = ProtocolParser.parseValues(result, frameAccessor)
      val variables = XValueChildrenList(values.size)
      for (value in values) {
        // Only set when a parent is given, so top-level frame values keep whatever parent the
        // protocol parser set.
        if (parentValue != null) value.parent = parentValue
        // Column info is filled only for dataframes whose parent is not itself a dataframe.
        if (value is DataFrameDebugValue && parentValue !is DataFrameDebugValue) {
          handleDataFrameDebugValue(value, frameAccessor)
        }
        // Rebinding the accessor sends later expansions of this value back through the same
        // notebook accessor.
        value.frameAccessor = frameAccessor
        // Children are keyed by visibleName.
        variables.add(value.visibleName, value)
      }
      return variables
    }
    catch (e: Exception) {
      Logger.getInstance(this::class.java).warn("Failed to load Jupyter variables: $result", e)
      return null
    }
  }

  /**
   * Only CannotRetrieveColumnDataException is absorbed. Any other exception reaches
   * parseFrameVars' catch, and the whole list becomes null.
   */
  private fun handleDataFrameDebugValue(dataFrameDebugValue: DataFrameDebugValue, frameAccessor: PyFrameAccessor) {
    try {
      val columns = dataFrameDebugValue.value?.getInformationColumns()
      if (columns != null) {
        dataFrameDebugValue.columns = columns
      }
    }
    catch (_: CannotRetrieveColumnDataException) {
      Logger.getInstance(this::class.java).warn("Can't retrieve column data. Columns' completion won't be available.")
    }
  }

  fun parseAsyncValues(result: String, vars: List<PyFrameAccessor.PyAsyncValue<String>>, frameAccessor: PyFrameAccessor) {
    try {
      val resultValues = ProtocolParser.parseValues(result, frameAccessor)
      for (i in resultValues.indices) {
        val resultValue = resultValues[i]
        vars[i].callback.ok(resultValue.value)
      }
    }
    catch (e: Exception) {
      // Any failure reports an error to every requested callback, with the raw output as the
      // message.
      for (v in vars) {
        v.callback.error(
          PyDebuggerException(result)
        )
      }
    }
  }

  /**
   * varName is used only to build the error message for empty output.
   */
  fun parseArrayChunk(result: String, varName: String, frameAccessor: PyFrameAccessor): ArrayChunk {
    if (result.isEmpty()) throw JupyterExecutionException(
      JupyterBundle.message(
        "jupyter.failed.to.load.variable",
        varName
      )
    )
    try {
      return ProtocolParser.parseArrayValues(result, frameAccessor)
    }
    catch (_: Exception) {
      throw Exception("Failed to load array: $result")
    }
  }

}
