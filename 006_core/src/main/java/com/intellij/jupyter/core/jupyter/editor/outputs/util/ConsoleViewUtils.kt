/*
 * Renders a list of output lines into a ConsoleViewImpl by printing only what changed. setContent
 * compares the new lines with those stored on the console by the previous call, builds a short
 * text of '\r', '\b' and '\n' characters plus new text, and prints it through an ANSI decoder. The
 * previous lines are kept per console through oldStrings, so successive calls on one console build
 * on each other, and every call must run on the event dispatch thread.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.EmptySoftWrapPainter
import com.intellij.openapi.ui.putUserData
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.ThreadingAssertions

private val OLD_STRINGS_KEY = Key<List<String>>("OLD_STRINGS_KEY")

/**
 * If nothing is stored yet, an empty list is stored and returned.
 */
var ConsoleViewImpl.oldStrings: List<String>
  get() = (getClientProperty(OLD_STRINGS_KEY) as? List<String>) ?: emptyList<String>().also { oldStrings = it }
  set(value) = putUserData(OLD_STRINGS_KEY, value)

private val decoder by lazy { AnsiEscapeDecoder() }

fun ConsoleViewImpl.printLine(line: String, processOutputType: ProcessOutputType) {
  // Each decoded chunk is printed on its own; when the setting for colouring error output is off,
  // STDERR chunks use the plain STDERR content type instead of their ANSI attributes.
  decoder.escapeText(line, processOutputType) { text, attributes ->
    val key =
      if (!JupyterSettings.getInstance().allowASCIIColoringInErrorOutputs && processOutputType == ProcessOutputType.STDERR) {
        processOutputType
      }
      else {
        attributes
      }
    val attr = key
    this.print(text, ConsoleViewContentType.getConsoleViewType(attr))
  }
}

private fun ConsoleViewImpl.printLines(lines: List<String>, processOutputType: ProcessOutputType) {
  lines.forEach {
    printLine(it, processOutputType)
  }
}

// Prints only the difference between the previously shown lines and the new ones.
fun ConsoleViewImpl.setContent(strings: List<String>, processOutputType: ProcessOutputType = ProcessOutputType.STDOUT) {
  ThreadingAssertions.assertEventDispatchThread()
  if (oldStrings == strings) {
    return
  }
  val newStrings = calculateLinesToAppend(oldStrings, strings)
  printLines(newStrings, processOutputType)
  ApplicationManager.getApplication().runWriteIntentReadAction {
    (editor as? EditorImpl)?.softWrapModel?.let { it.setSoftWrapPainter(EmptySoftWrapPainter) }
    flushDeferredText()
  }
  if (oldStrings.isEmpty()) { // for initial output
    scrollTo(0)
  }
  // A copy is stored, so later changes to the caller's list do not affect the next comparison.
  oldStrings = strings.toList()
}

private fun calculateLinesToAppend(currentLines: List<String>, newLines: List<String>): List<String> {
  if (currentLines.isEmpty()) return filterLastNewLine(newLines)

  val minSize = minOf(currentLines.size, newLines.size)
  var i = 0
  // i ends at the length of the common prefix; for example, old [a\n, b\n, c] and new [a\n, b\n,
  // cd] give i = 2.
  while (i < minSize && currentLines[i] == newLines[i]) i++
  val result = mutableListOf<String>()

  val haveLineToUpdate = i < currentLines.size && i < newLines.size
  if (i < currentLines.size) {
    // The first differing line is rewritten in place rather than removed, so it is left out of the
    // count of '\r' characters.
    val countOfLinesToRemove = currentLines.size - i - if (haveLineToUpdate) 1 else 0
    if (countOfLinesToRemove > 0) {
      result.add(CharArray(countOfLinesToRemove) { '\r' }.concatToString())
    }
  }
  if (haveLineToUpdate) {
    // In the example above, this appends calculateLineUpdate("c", "cd"), which is "d".
    result.add(calculateLineUpdate(currentLines[i], newLines[i]))
  }
  if (i < newLines.size) {
    result.add("\n")
    result.addAll(newLines.subList(i + if (haveLineToUpdate) 1 else 0, newLines.size))
  }

  return filterLastNewLine(result)
}

/**
 * Strips one trailing \r\n or \n from the last element only; an empty list is returned unchanged.
 */
private fun filterLastNewLine(newLines: List<String>) =
  if (newLines.lastOrNull()?.endsWith("\r\n") == true)
    newLines.dropLast(1) + newLines.last().dropLast(2)
  else if (newLines.lastOrNull()?.endsWith("\n") == true)
    newLines.dropLast(1) + newLines.last().dropLast(1)
  else newLines

private fun calculateLineUpdate(first: String, second: String): String {
  if (first.isEmpty()) return second
  val common = minOf(first.length, second.length)
  val indexOfDifference = (0..<common).firstOrNull { first[it] != second[it] } ?: common
  // If the lines differ in the first half of the old line, the whole new line follows a '\r';
  // otherwise one '\b' per remaining old character precedes the new suffix, e.g. "progress 50%" to
  // "progress 60%" differs at index 9 of 12, giving three '\b' and "60%".
  return if (indexOfDifference < first.length / 2) "\r${second}"
  else CharArray(first.length - indexOfDifference) { '\b' }.concatToString() + second.substring(indexOfDifference)
}
