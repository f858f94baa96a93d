/*
 * Parses a RequireJS config call out of widget JavaScript text into a map of module names to URLs.
 * extractRequireConfigFromWidgetEntry finds the call by trying a fixed set of spellings. It then
 * cuts out the innermost brace block and splits it into key/value pairs. Finally it resolves
 * relative paths against a base URL using the slash helpers from the companion file.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.util.text.StringUtil

object JupyterScriptUtils
{
  // Spellings of the config call, tried from the end of the array backwards; the fallback search
  // reuses them without their trailing "({".
  private val REQUIRE_PATTERNS = arrayOf(
    "require.config({",
    "requirejs?.config({",
    "window.requirejs?.config({",
    "requirejs.config({",
    "[\"require\"].config({",
    "['require'].config({",
    "[\"requirejs\"].config({",
    "['requirejs'].config({",
    "[\"require\"][\"config\"]({",
    "['require']['config']({",
    "[\"requirejs\"][\"config\"]({",
    "['requirejs']['config']({"
  )

  fun extractRequireConfigFromWidgetEntry(baseUrl: String, contents: String): Map<String, String>? {
    var patternsToLookFor = REQUIRE_PATTERNS.toMutableList()
    var indexOfRequireConfig = 0
    var patternUsedToRegisterRequireConfig: String? = null
    // A hit at index 0 is treated like a miss, so the search moves on to the next pattern.
    while (indexOfRequireConfig <= 0 && patternsToLookFor.isNotEmpty()) {
      patternUsedToRegisterRequireConfig = patternsToLookFor.removeLast()
      indexOfRequireConfig = contents.indexOf(patternUsedToRegisterRequireConfig, 0)
    }

    // Fall back to the patterns without the trailing "({"
    if (indexOfRequireConfig < 0) {
      patternsToLookFor = REQUIRE_PATTERNS.map { it.substring(0, it.length - 2) }.toMutableList()
      while (indexOfRequireConfig <= 0 && patternsToLookFor.isNotEmpty()) {
        patternUsedToRegisterRequireConfig = patternsToLookFor.removeLast()
        indexOfRequireConfig = contents.indexOf(patternUsedToRegisterRequireConfig, 0)
      }
    }

    val endBracket = contents.indexOf(')', indexOfRequireConfig)

    if (indexOfRequireConfig >= 0 && endBracket > 0 && patternUsedToRegisterRequireConfig != null) {
      val startBracket = contents.indexOf('{', indexOfRequireConfig)
      // Takes the text from the first '{' to the first ')', keeps what lies after the last '{' and
      // before the next '}', then splits on commas; e.g. "{paths: {a: 'x/y'}}" yields the single
      // entry "a: 'x/y'".
      val configStr = contents.substring(startBracket, endBracket).let {
        splitLines(it, SplitOptions(trim = true, removeEmptyEntries = true)).joinToString("")
      }.split('{').last().split('}')[0].split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() && it.contains(':') }

      val requireConfig = LinkedHashMap<String, String>()
      for (line in configStr) {
        val split = line.split(':')
        // Removes literal backslash-r and backslash-n escape sequences from the source text, not
        // real line breaks.
        val key = split[0].replace("\\r", "").replace("\\n", "").trim().let { StringUtil.trim(it) }
        val keyAdjusted = trimQuotes(key.trim())
        val value = line.substring(line.indexOf(':') + 1).replace("\\r", "").replace("\\n", "").trim()
        val valueAdjusted = trimQuotes(value).trim()

        requireConfig[keyAdjusted] = if (valueAdjusted.startsWith("http")) {
          valueAdjusted
        }
        else {
          baseUrl.withSlash() + valueAdjusted.removePrefixSlash()
        }
      }

      return requireConfig
    }

    return null
  }

  // Strips double quotes, backticks, single quotes and spaces from both ends.
  fun trimQuotes(original: String): String = original.trim('"', '`', '\'', ' ')

  private fun splitLines(value: String, splitOptions: SplitOptions = SplitOptions()): List<String> {
    // Splits on LF or CRLF.
    var lines = value.split(Regex("\\r?\\n"))
    if (splitOptions.trim) {
      lines = lines.map { it.trim() }
    }
    if (splitOptions.removeEmptyEntries) {
      lines = lines.filter { it.isNotEmpty() }
    }
    return lines
  }

  data class SplitOptions(
    val trim: Boolean = true,
    val removeEmptyEntries: Boolean = true,
  )
}
