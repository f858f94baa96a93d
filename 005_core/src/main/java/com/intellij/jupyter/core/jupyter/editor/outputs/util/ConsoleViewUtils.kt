/*
 * Keeps a console's text in step with a list of output strings by printing only what changed.
 * setContent diffs the strings against the console document through calculateStringToAppend and
 * prints the result line by line with ANSI escapes decoded. It stores the strings in oldStrings,
 * so an identical list is skipped and the first fill scrolls to the top. It must run on the event
 * dispatch thread.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.EmptySoftWrapPainter
import com.intellij.openapi.ui.putUserData
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.ThreadingAssertions

private val OLD_STRINGS_KEY: Key<List<String>> = Key("OLD_STRINGS_KEY")

var ConsoleViewImpl.oldStrings: List<String>
  get() {
    val oldStrings = getClientProperty(OLD_STRINGS_KEY) as? List<String>
    if (oldStrings == null) {
      // A missing value is stored as an empty list, so setContent treats the console as never
      // filled.
      return emptyList<String>().also { this.oldStrings = it }
    }
    return oldStrings
  }
  set(value) = putUserData(OLD_STRINGS_KEY, value)

/**
 * One decoder, created on first use, is shared by every console.
 */
private val decoder: AnsiEscapeDecoder by lazy { AnsiEscapeDecoder() }

fun ConsoleViewImpl.printLine(line: String, processOutputType: ProcessOutputType) {
  decoder.escapeText(line, processOutputType) { text, attributes ->
    val attr = if (!Registry.`is`("jupyter.output.colored.errors") && processOutputType == ProcessOutputType.STDERR) {
      processOutputType
    }
    else {
      attributes
    }
    print(text, ConsoleViewContentType.getConsoleViewType(attr))
  }
}

private fun ConsoleViewImpl.printLines(lines: List<String>, processOutputType: ProcessOutputType) {
  lines.forEach {
    printLine(it, processOutputType)
  }
}


/**
 * Prints only the difference between the text already shown in the console and [strings].
 */
fun ConsoleViewImpl.setContent(
  strings: List<String>,
  processOutputType: ProcessOutputType = ProcessOutputType.STDOUT
) {
  ThreadingAssertions.assertEventDispatchThread()
  if (oldStrings == strings) return
  val text = editor?.document?.charsSequence ?: ""
  val stringsToAppend = calculateStringToAppend(text, strings)
  printLines(stringsToAppend, processOutputType = processOutputType)
  // Soft-wrap marks are hidden, and deferred text is flushed at once so the document holds what
  // was just printed.
  ApplicationManager.getApplication().runWriteIntentReadAction {
    (editor as? EditorImpl)?.softWrapModel?.setSoftWrapPainter(EmptySoftWrapPainter.INSTANCE)
    this@setContent.flushDeferredText()
  }
  if (oldStrings.isEmpty()) {
    scrollTo(0)
  }
  // The list is copied so later changes to the caller's list do not affect the next comparison.
  oldStrings = strings.toList()
}


private fun calculateStringToAppend(currentText: CharSequence, strings: List<String>): List<String> {
  //temp vars
  var pointer = 0
  var found = false
  var stringsIterator = strings.iterator()
  var lastLine = ""
  var lastLinePointer = 0

  // Walks the new strings and the current text in step and stops at the first line that does not
  // fully match; pointer then marks the end of the shared prefix in the text.
  while (stringsIterator.hasNext() && !found) {
    //calculate new line
    lastLinePointer = 0
    lastLine = trimLineEndIfNecessary(stringsIterator.next(), stringsIterator)

    //find new chars
    while (pointer < currentText.length && lastLinePointer < lastLine.length) {
      if (lastLine[lastLinePointer] == currentText[pointer]) {
        lastLinePointer++
        pointer++
      }
      else {
        break
      }

    }

    if (lastLinePointer < lastLine.length) {
      found = true
    }
  }

  val result = mutableListOf<String>()

  val stringToAppend: String = when {
    // Example: text "ab\ncd" and strings ["ab\n","cx"] stop with pointer 4 and lastLinePointer 1;
    // had the text been "ab\nc", only "x" would be appended.
    pointer == currentText.length -> lastLine.substring(lastLinePointer)
    else -> {
      val diffLast2Current = pointer - lastLinePointer
      val diffCurrent = currentText.length - pointer

      // erase the differing tail with backspaces when it is shorter than the common prefix, otherwise rewrite the line
      if (diffLast2Current > diffCurrent) {
        val clear = "\b".repeat(diffCurrent)
        val result = lastLine.substring(lastLinePointer)
        clear + result
      }
      else {
        // Only the part from the console's current line start is rewritten, not earlier lines.
        "\r" + lastLine.substring(lastLine.lastIndexOfAny(charArrayOf('\n', '\r'), lastLinePointer - 1) + 1)
      }
    }
  }
  result.add(stringToAppend)
  while (stringsIterator.hasNext()) {
    result.add(trimLineEndIfNecessary(stringsIterator.next(), stringsIterator))
  }

  return result
}

private fun trimLineEndIfNecessary(line: String, stringsIterator: Iterator<String>): String {
  val result = line.replace("\r\n", "\n")
  // Trailing whitespace is trimmed only from the final string.
  return if (!stringsIterator.hasNext()) result.trimEnd() else result
}
