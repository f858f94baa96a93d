// Stand-in for the host's registry of tuning keys: values come from system properties
// ("-Dkey=value"), else from the default the caller gives, or the host's own default for its keys.
package com.intellij.openapi.util.registry

class RegistryValue(val key: String) {
  private val raw: String? get() = System.getProperty(key) ?: hostDefaults[key]

  private companion object {
    /** The defaults of the host's own keys that the plug-in reads without giving one. */
    val hostDefaults = mapOf("ide.browser.jcef.osr.wheelRotation.factor" to "1")
  }
  fun asBoolean(): Boolean = raw?.toBoolean() ?: false
  fun asInteger(): Int = raw?.toIntOrNull() ?: throw IllegalStateException("Registry key $key is not set")
  fun asString(): String = raw ?: ""
  fun asDouble(): Double = raw?.toDoubleOrNull() ?: 0.0
  /** The chosen option of a key whose value is one of several options. */
  val selectedOption: String? get() = raw
}

object Registry {
  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, default: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: default
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
  @JvmStatic fun intValue(key: String, default: Int): Int = System.getProperty(key)?.toIntOrNull() ?: default
  @JvmStatic fun stringValue(key: String): String = get(key).asString()
  /** NaN when the key is not set or not a number. */
  @JvmStatic fun doubleValue(key: String): Double = System.getProperty(key)?.toDoubleOrNull() ?: Double.NaN
}
