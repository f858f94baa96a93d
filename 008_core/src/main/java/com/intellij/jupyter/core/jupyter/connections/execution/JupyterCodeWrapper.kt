/*
 * Turns text into a Python expression that base64-decodes back to the same UTF-8 string, so any
 * content can be embedded in generated kernel code without escaping. raisePythonException builds a
 * raise statement on top of it.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import java.util.Base64

object JupyterCodeWrapper {
  fun wrapString(text: String): String {
    val base64Encoder = Base64.getEncoder()
    val bytes = text.toByteArray(Charsets.UTF_8)
    val base64String = base64Encoder.encodeToString(bytes)
    return "__import__('base64').b64decode('$base64String').decode('utf-8')"
  }

  fun wrapString(utf8encoded: ByteArray): String {
    val base64Encoder = Base64.getEncoder()
    val base64String = base64Encoder.encodeToString(utf8encoded)
    return "__import__('base64').b64decode('$base64String').decode('utf-8')"
  }

  fun raisePythonException(errorMessage: String) = "raise Exception(${wrapString(errorMessage)})"
}
