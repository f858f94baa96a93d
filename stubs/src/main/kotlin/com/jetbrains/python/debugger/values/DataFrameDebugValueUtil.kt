// Stand-in for the host Python debugger's reading of a data frame's columns from its printed value.
package com.jetbrains.python.debugger.values

/** The column names of a data frame's printed value: the words of its first (header) line. */
fun String.getInformationColumns(): List<String> {
  val header = lineSequence().firstOrNull { it.isNotBlank() }
    ?: throw CannotRetrieveColumnDataException("no header line in the data frame's value")
  return header.trim().split(Regex("\\s+"))
}
