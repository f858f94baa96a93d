/*
 * Builds Python source snippets that carry arbitrary text or CSV bytes as Base64 literals, so
 * quotes, newlines and non-ASCII characters never need escaping in the generated code. The string
 * wrappers are the base: the exception builder embeds their output directly, and the DataFrame
 * builders wrap it in pandas read_csv and concat calls.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import java.util.Base64

object JupyterCodeWrapper {
  /**
   * Encodes as UTF-8 first so the Python side's decode('utf-8') restores the exact text; for
   * example "é" becomes two bytes before Base64.
   */
  fun wrapString(text: String): String {
    val encodedString = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
    return "__import__('base64').b64decode('$encodedString').decode('utf-8')"
  }

  fun wrapString(utf8encoded: ByteArray): String {
    val encodedString = Base64.getEncoder().encodeToString(utf8encoded)
    return "__import__('base64').b64decode('$encodedString').decode('utf-8')"
  }

  fun raisePythonException(errorMessage: String): String {
    return "raise Exception(${wrapString(errorMessage)})"
  }

  fun generateCodeForDataFrame(data: ByteArray): String {
    val prefix = "__import__('pandas').read_csv(__import__('io').StringIO"
    val suffix = ", sep=\",\")"
    val rawData = wrapString(data)
    return prefix + "(" + rawData + ")" + suffix
  }

  private fun generateCodeSetDataFrameToVariable(variableName: String, data: ByteArray): String =
    "$variableName = ${generateCodeForDataFrame(data)}"

  private fun generateCodeConcatWithDataFrame(variableName: String, data: ByteArray): String =
    "$variableName=__import__('pandas').concat([$variableName, ${generateCodeForDataFrame(data)}], ignore_index=True)"

  fun addOrCreateTableDataFrame(variableName: String, data: ByteArray, isTableCreated: Boolean): String {
    if (isTableCreated) {
      return generateCodeSetDataFrameToVariable(variableName, data)
    }
    return generateCodeConcatWithDataFrame(variableName, data)
  }


}
