// Stand-in for the host's registry of tuning keys: values come from system properties
// ("-Dkey=value"), else from the defaults the plug-in's code relies on.
package com.intellij.openapi.util.registry

class RegistryValue(val key: String, private val default: String?) {
  private val raw: String? get() = System.getProperty(key) ?: default
  fun asBoolean(): Boolean = raw?.toBoolean() ?: false
  fun asInteger(): Int = raw?.toIntOrNull() ?: throw IllegalStateException("Registry key $key is not set")
  fun asString(): String = raw ?: ""
  fun asDouble(): Double = raw?.toDoubleOrNull() ?: 0.0
}

object Registry {
  private val defaults = mutableMapOf<String, String>()

  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key, defaults[key])
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, default: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaults[key]?.toBoolean() ?: default
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
  @JvmStatic fun intValue(key: String, default: Int): Int = System.getProperty(key)?.toIntOrNull() ?: defaults[key]?.toIntOrNull() ?: default
  @JvmStatic fun stringValue(key: String): String = get(key).asString()
  /** Sets a default, as the host's registry descriptions in plugin.xml do. */
  @JvmStatic fun setDefault(key: String, value: String) { defaults[key] = value }
}
