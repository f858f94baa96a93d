// Stand-in for the host Python plug-in's error of an operation, with the text shown to the user.
package com.jetbrains.python.errorProcessing

open class PyError(val message: String) {
  override fun toString(): String = message
}
