/*
 * Parses Python traceback lines, possibly colored with ANSI escapes, to find the cell reference in
 * a stack line and its offset in the whole output.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

object PythonStacktraceUtils {

  data class CellHighlightInfo(val highlightRange: IntRange, val runCount: Int, val cellLine: Int)

  private fun stripFormatting(formatted: String): String {
    return formatted.replace("\u001B\\[.+?m".toRegex(), "").trim()
  }

  fun linkifyStackLine(line: String, entireLength: Int): CellHighlightInfo? = cellRegex.find(line)?.let { matchGroup ->
    val highlightText = matchGroup.groups[3] ?: return null
    val runCountRaw = matchGroup.groups[2] ?: return null
    val cellLineRaw = matchGroup.groups.lastOrNull() ?: return null
    val runCount = stripFormatting(runCountRaw.value).toIntOrNull() ?: return null
    val cellLine = stripFormatting(cellLineRaw.value).toIntOrNull() ?: return null
    val highlightRange = highlightText.range
    val lineStart = entireLength - line.length
    CellHighlightInfo(lineStart + highlightRange.first..lineStart + highlightRange.last + 1, runCount, cellLine)
  }

  private val fileRegex: Regex = "File\\s+(?:\\u001b\\[.+?m)?(.+):(\\d+)".toRegex()

  private val cellRegex: Regex = "(?<prefix>Cell\\s+(?:\\u001b\\[.+?m)?In\\s*\\[(?<executionCount>\\d+)\\],\\s*)(?<lineLabel>line (?<lineNumber>\\d+)).*"
    .toRegex()

  private val inputRegex: Regex = "(?<prefix>Input\\s+?(?:\\u001b\\[.+?m)(?<cellLabel>In\\s*\\[(?<executionCount>\\d+)\\]))(?<postfix>.*)"
    .toRegex()

  private val lineNumberRegex: Regex = "^((?:\\u001b\\[.+?m)?[ \\->]+?)(\\d+)(?:\\u001b\\[0m)?( .*)".toRegex()
}
