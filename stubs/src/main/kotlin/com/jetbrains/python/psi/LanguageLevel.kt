// Stand-in for the host Python plug-in's language level: a Python major.minor version.
package com.jetbrains.python.psi

data class LanguageLevel(val major: Int, val minor: Int) {
  fun toPythonVersion(): String = "$major.$minor"

  companion object {
    @JvmStatic fun getDefault(): LanguageLevel = LanguageLevel(3, 12)

    /** The level of a version text such as "3.11" or "3.11.4"; null when it is not one. */
    @JvmStatic fun fromPythonVersion(version: String): LanguageLevel? {
      val parts = version.trim().split('.')
      val major = parts.getOrNull(0)?.toIntOrNull() ?: return null
      val minor = parts.getOrNull(1)?.toIntOrNull() ?: return null
      return LanguageLevel(major, minor)
    }
  }
}
