package com.intellij.jupyter.core.jupyter.editor.markdown

import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.ide.ui.UISettings
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.util.SystemInfo
import java.nio.file.Files
import java.nio.file.Paths

const val incrementSizeJsonFile = "increments.json"

private val fontIncrementSettingsLazy = lazy {
  val os = when {
    SystemInfo.isWindows -> OS.Windows
    SystemInfo.isLinux -> OS.Linux
    SystemInfo.isMac -> OS.Mac
    else -> OS.Linux
  }
  // Throws if the JSON has no entry for this OS; systems other than Windows and Mac fall back to
  // Linux.
  readIncrementFromFile()[os]!!
}

/**
 * Reads font increments from the user's home directory if present, otherwise from the bundled resource.
 */
fun readIncrementFromFile(): Map<OS, JsonFontSettingsIncrement> {
  // A file in the home directory takes precedence over the bundled resource.
  val userSettings = Paths.get(System.getProperty("user.home")).resolve(incrementSizeJsonFile)
  val data = if (Files.exists(userSettings)) {
    Files.readAllBytes(userSettings)
  }
  else {
    Record::class.java.classLoader.getResource(incrementSizeJsonFile)!!.readBytes()
  }
  // Unknown OS keys in the JSON fail deserialization into the enum map.
  return jackson.readValue(data, object : TypeReference<Map<OS, JsonFontSettingsIncrement>>() {})
}

/**
 * Read once per process; later edits to the file are not picked up.
 */
fun getFontIncrementSettings(): JsonFontSettingsIncrement {
  return fontIncrementSettingsLazy.value
}

/**
 * Base font size for markdown and latex.
 * If LAF fonts are overridden, the custom font size is used, otherwise the default one; 4 is added to it.
 */
val UISettings.baseFontSize: Int
  get() = ((if (overrideLafFonts) fontSize2D else UISettings.defFontSize) + 4).toInt()
