package com.intellij.jupyter.core.jupyter.editor.markdown

/**
 * Holds an integer text, writable only inside the class, and a zero-length headers array.
 */
class Record {
  var text: Int = 0
    private set

  val headers: Array<Int> = arrayOf()

  override fun toString(): String {
    return "Record(text=$text, headers=${java.util.Arrays.toString(headers)})"
  }
}
