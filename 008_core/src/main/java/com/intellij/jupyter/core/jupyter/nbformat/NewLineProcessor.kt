/*
 * Appends text to a JSON array of lines the way a terminal would show it, handling backspace,
 * carriage return and newline. Construction does all the work: the init block reopens the last
 * array entry if it lacks a trailing newline, feeds each character to helpers that edit
 * currentLine at nextCharPosition, and flushes the result back, replacing the reopened entry or
 * appending new ones.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.TextNode

class NewLineProcessor(private val jsonArray: ArrayNode, lineToInsert: String) {
  private val currentLine = StringBuilder()
  private var nextCharPosition = 0
  /**
   * Set by a carriage return and acted on lazily: the next ordinary character rewinds to column 0,
   * while a newline keeps the carriage return in the line.
   */
  private var pendingCarriageReturn = false
  /**
   * True while currentLine holds the array's last entry, so the first flush overwrites that entry
   * instead of appending.
   */
  private var modifyingLastLine = false

  init {
    if (jsonArray.size() > 0) {
      val lastLine = jsonArray[jsonArray.size() - 1].asText()

      if (!lastLine.endsWith('\n')) {
        modifyingLastLine = true
        currentLine.append(lastLine)
        val lastChar = lastLine.lastOrNull()
        // A stored trailing carriage return is stripped and made pending again, so "abc\r"
        // followed by "x" becomes "xbc".
        when (lastChar == '\r') {
          true -> {
            pendingCarriageReturn = true
            currentLine.deleteCharAt(currentLine.length - 1)
          }
          else -> {
            nextCharPosition = currentLine.length
          }
        }
      }
    }

    for (char in lineToInsert) {
      when (char) {
        '\b' -> {
          this.backspace()
        }
        '\n' -> {
          this.newLine()
        }
        '\r' -> {
          this.carriageReturn()
        }

        else -> {
          this.putCharAndCheckForCarriage(char)
        }
      }
    }

    // Trailing \r is written
    if (pendingCarriageReturn) {
      nextCharPosition = currentLine.length
      putChar('\r')
    }

    flushLine()
  }

  private fun backspace() {
    if (currentLine.isNotEmpty()) {
      currentLine.deleteCharAt(currentLine.length - 1)
      nextCharPosition--
    }
  }

  private fun putCharAndCheckForCarriage(char: Char) {
    if (pendingCarriageReturn) {
      nextCharPosition = 0
      pendingCarriageReturn = false
    }
    putChar(char)
  }

  private fun putChar(char: Char) {
    if (nextCharPosition < currentLine.length) {
      currentLine[nextCharPosition] = char
    }
    else {
      currentLine.append(char)
    }
    nextCharPosition++
  }

  private fun carriageReturn() {
    if (!pendingCarriageReturn) {
      pendingCarriageReturn = true
    }
  }

  private fun newLine() {
    nextCharPosition = currentLine.length
    if (pendingCarriageReturn) {
      pendingCarriageReturn = false
      putChar('\r')
    }
    putChar('\n')
    flushLine()
  }

  private fun flushLine() {
    val s = currentLine.toString()
    if (s.isNotEmpty()) {
      if (!modifyingLastLine) {
        jsonArray.add(s)
      }
      else {
        jsonArray.set(jsonArray.size() - 1, TextNode.valueOf(s))
      }
      currentLine.clear()
    }
    modifyingLastLine = false
  }
}
