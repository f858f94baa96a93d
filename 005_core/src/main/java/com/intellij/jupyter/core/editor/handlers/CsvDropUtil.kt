/*
 * Guesses a CSV separator from the first 1024 characters of a file read as UTF-8: the most
 * frequent of five candidate delimiters wins, or null if none occurs or the file can't be read.
 */
package com.intellij.jupyter.core.editor.handlers

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

fun guessCsvSeparator(file: File): Char? {
  val readLimit = 1024
  val minCharsToGuess = 1
  val delimiters = listOf(';', ',', ':', '|', '\t')

  val data = CharArray(readLimit)
  val bytesRead = try {
    InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { it.read(data, 0, readLimit) }
  }
  catch (e: IOException) {
    return null
  }

  // An empty file makes read return -1, so it is rejected here too.
  if (bytesRead < minCharsToGuess) {
    return null
  }

  val delimitersCount = mutableMapOf<Char, Int>().also {
    delimiters.forEach { delimiter ->
      it[delimiter] = 0
    }
  }

  for (i in 0 until bytesRead) {
    val c = data[i]
    delimitersCount.computeIfPresent(c) { _, prevCount -> prevCount + 1 }
  }

  // The map keeps insertion order, so a tie goes to the delimiter listed earlier.
  val maxEntry = delimitersCount.entries.maxByOrNull { it.value } ?: return null

  if (maxEntry.value == 0) {
    return null
  }
  else {
    return maxEntry.key
  }
}
