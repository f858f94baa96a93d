package com.intellij.jupyter.core.jupyter.editor.outputs.util

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.softwrap.EmptySoftWrapPainter
import com.intellij.util.asSafely
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * Private identity object, so no other code can read or overwrite this client property.
 */
private val key = Any()

/**
 * List of currently added strings on last [setContent] call.
 */
var ConsoleViewImpl.oldStrings: List<String>
    get() = getClientProperty(key).asSafely<List<String>>() ?: emptyList<String>().also { oldStrings = it }
    private set(value) = putClientProperty(key, value)

/**
 * Replace current [this] output with [strings].
 *
 * If current output is prefix of [strings] then this call will not clear current output but just join to it.
 */
internal fun ConsoleViewImpl.setContent(strings: List<String>, processOutputType: ProcessOutputType = ProcessOutputType.STDOUT) {
    ThreadingAssertions.assertEventDispatchThread()
    // Pending printed text must reach the document before it is compared with the new strings.
    flushDeferredText()

    // Without an editor, the current text counts as empty and every string is printed.
    val currentText = editor?.document?.charsSequence ?: ""

    val newStrings = calculateStringToAppend(currentText, strings)

    val decoder = AnsiEscapeDecoder()
    for (string in newStrings) {
        decoder.escapeText(string, processOutputType) { text, attributes ->
            val consoleViewType = ConsoleViewContentType.getConsoleViewType(attributes)
            print(text, consoleViewType)
        }
    }
    flushDeferredText()

    // Force editor to recalculate sizes, otherwise component heights won't be recalculated
    revalidate()
    editor?.contentComponent?.revalidate()

    (editor as? EditorImpl)?.softWrapModel?.softWrapPainter = EmptySoftWrapPainter.INSTANCE

    // A copy is stored, so later changes to the caller's list don't alter it.
    oldStrings = strings.toList()
}

/**
 * Returns what to print after currentText to reach strings. Matching stops in the first string not
 * fully found, and that string's unmatched tail plus all later strings are returned.
 */
private fun calculateStringToAppend(currentText: CharSequence, strings: List<String>): List<String> {
    // Selecting new strings
    // Let's find point where current text and incoming strings differ
    var pointer = 0
    val stringsIterator = strings.iterator()
    var lastLine = ""
    var lastLineStart = 0
    var lastLinePointer = 0
    while (stringsIterator.hasNext()) {
        lastLine = trimLineEndIfNecessary(stringsIterator.next(), stringsIterator)
        lastLinePointer = 0
        while (pointer < currentText.length && lastLinePointer < lastLine.length && lastLine[lastLinePointer] == currentText[pointer]) {
            if (currentText[pointer] == '\n' || currentText[pointer] == '\r') {
                lastLineStart = pointer + 1
            }
            lastLinePointer++
            pointer++
        }
        val eq = lastLinePointer == lastLine.length
        if (!eq) break
    }

    val result = ArrayList<String>()

    // Appending remained part of text
    result.add(
        if (pointer == currentText.length) {
            // If they differ at remained part then we can do incremental append
            lastLine.substring(lastLinePointer)
        } else {
            // We can move carret in the line with "\r"-char. So just clear line and append new one
            val sameChars = pointer - lastLinePointer
            // sameChars is where lastLine starts in currentText. With text "abc\nxy" and strings
            // ["abc\n", "xz"], 4 > 1, so "\bz" is printed.
            val differentChars = currentText.length - pointer
            if (sameChars > differentChars) {
                "\b".repeat(differentChars) + lastLine.substring(lastLinePointer)
            } else {
                "\r" + lastLine.substring(maxOf(lastLineStart - sameChars, 0))
            }
        }
    )

    // Appending remained lines
    while (stringsIterator.hasNext()) {
        result.add(trimLineEndIfNecessary(stringsIterator.next(), stringsIterator))
    }

    return result
}

/**
 * Only the last string is trimmed. Call this after next(), so hasNext() tells whether line is the
 * last one.
 */
private fun trimLineEndIfNecessary(line: String, stringsIterator: Iterator<String>): String {
    // Normalize Windows line endings
    val replaced = line.replace("\r\n", "\n")
    return if (!stringsIterator.hasNext()) {
        // Removing whitespaces in the end of the cell
        replaced.trimEnd()
    } else {
        replaced
    }
}
