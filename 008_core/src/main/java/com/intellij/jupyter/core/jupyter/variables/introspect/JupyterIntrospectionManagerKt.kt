/*
 * Cleans raw introspection output: it unescapes the text, trims one surrounding quote pair, then
 * strips ANSI colour codes.
 */
@file:JvmName("JupyterIntrospectionManagerKt")

package com.intellij.jupyter.core.jupyter.variables.introspect

import com.intellij.openapi.util.text.StringUtil

fun reformatIntrospectionText(text: String): String {
  val cleanText = StringUtil.unescapeStringCharacters(text).removePrefix("\"").removeSuffix("\"")
  return removeColorCodecs(cleanText)
}

// Strips ANSI color escape sequences
fun removeColorCodecs(coloredText: String): String {
  // Matches ESC[ followed by digits and semicolons and ending in m, e.g. ESC[0;31m.
  val regex = "\u001B\\[[;\\d]*m".toRegex()
  return regex.replace(coloredText, "")
}
