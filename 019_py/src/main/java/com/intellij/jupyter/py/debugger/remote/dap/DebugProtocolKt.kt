/*
 * Builds a lowercase language_country tag from the JVM default locale; for example, US English
 * gives "en_us".
 */
package com.intellij.jupyter.py.debugger.remote.dap

import java.util.Locale

internal fun getLocale(): String {
  val locale = Locale.getDefault()
  return (locale.language + "_" + locale.country).lowercase()
}
