package com.intellij.jupyter.py.editor.handlers

import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.openapi.project.Project
import com.jetbrains.python.PythonLanguage

/**
 * The code that loads a table data file (a data input cell's file, or a file dropped into a Python notebook) into a
 * pandas data frame named after the file, and shows it.
 */
class PythonTableDataFileDropHandler : LanguageTableDataFileDropHandler(PythonLanguage.INSTANCE, "pandas", setOf("csv", "tsv", "xls", "xlsx", "xlsm")) {
  override val nameSuggester: DataframeVariableNameSuggester = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    // An explicit name wins; a suggested name that fails the identifier check falls back to the
    // default name.
    val name = context.dataframeName
               ?: nameSuggester.suggestVariableName(context.dataFileNameWithoutExtension)
                 .takeIf { nameSuggester.isValidIdentifier(it, context.projectOrNull) } ?: nameSuggester.defaultVariableName
    val path = pythonString(context.resolveFilePath())
    // Anything not csv or tsv, that is xls, xlsx or xlsm, is read with read_excel.
    val read = when (context.fileExtension) {
      "csv" -> "pd.read_csv($path)"
      "tsv" -> "pd.read_csv($path, sep='\\t')"
      else -> "pd.read_excel($path)"
    }
    // The bare name on the last line makes Jupyter display the frame as the cell's result.
    return "import pandas as pd\n$name = $read\n$name"
  }

  /**
   * Backslashes are escaped before quotes, so C:\d's becomes 'C:\\d\'s'.
   */
  private fun pythonString(text: String): String = "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"
}

/** Data frame names for Python: the file's name made an identifier ("sales-2024" gives "sales_2024"). */
object PythonDataframeVariableNameSuggester : DataframeVariableNameSuggester {
  private val keywords = setOf("False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del",
                               "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda",
                               "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield")

  /**
   * Runs of non-word characters become one underscore: "2024 sales!" gives "2024_sales", which the
   * identifier check then rejects.
   */
  override fun suggestVariableName(fileNameWithoutExtension: String): String =
    fileNameWithoutExtension.replace(Regex("\\W+"), "_").trim('_').lowercase()

  override fun isValidIdentifier(name: String, project: Project?): Boolean =
    name.matches(Regex("[A-Za-z_]\\w*")) && name !in keywords
}
