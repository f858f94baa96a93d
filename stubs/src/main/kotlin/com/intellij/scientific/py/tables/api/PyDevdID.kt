// Stand-in for the host Python tables plug-in's id of the debugger (pydevd) flavour that table commands are written for.
package com.intellij.scientific.py.tables.api

data class PyDevdID(val name: String) {
  companion object {
    fun valueOf(name: String): PyDevdID = PyDevdID(name)
  }
}
