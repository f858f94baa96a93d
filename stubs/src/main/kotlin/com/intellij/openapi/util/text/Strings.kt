// Stand-in for the host's string helpers, called members only.
package com.intellij.openapi.util.text

object Strings {
  @JvmStatic
  fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
}
