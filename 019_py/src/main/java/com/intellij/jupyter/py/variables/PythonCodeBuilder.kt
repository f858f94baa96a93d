/*
 * Collects Python source in three ordered groups (prefixes, imports and code) and joins them into
 * one script. Each add method returns the builder, so calls chain before build.
 */
package com.intellij.jupyter.py.variables

import com.intellij.openapi.util.text.StringUtil

class PythonCodeBuilder {
  private val prefixes = mutableListOf("# pydev_util_command\n")
  private val imports = mutableListOf<String>()
  private val code = mutableListOf<String>()

  fun addDoNotWriteBytecodePrefix(): PythonCodeBuilder = apply {
    prefixes.add("import sys;sys.dont_write_bytecode = True\n")
  }

  fun addImport(module: String): PythonCodeBuilder = apply {
    imports.add("import $module")
  }

  fun addCode(line: String): PythonCodeBuilder = apply {
    code.add(line)
  }

  fun addFunctionCall(function: String, commandArguments: String): PythonCodeBuilder = apply {
    // Quotes inside the argument are escaped, so the whole argument stays one double-quoted Python
    // string literal.
    code.add("$function(\"${StringUtil.escapeQuotes(commandArguments)}\")")
  }

  fun addFunctionCallWithNoQuotedArguments(function: String, commandArguments: String): PythonCodeBuilder = apply {
    code.add("$function($commandArguments)")
  }

  /**
   * Each group ends with its own line break, so an empty group still produces a blank line.
   */
  fun build() = buildString {
    appendLine(prefixes.joinToString("\n"))
    appendLine(imports.joinToString("\n"))
    appendLine(code.joinToString("\n"))
  }
}
