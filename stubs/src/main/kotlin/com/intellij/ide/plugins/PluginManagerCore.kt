// Stand-in for the host's plug-in manager: a plug-in counts as enabled only when a plugin.xml on the class path declares its id.
package com.intellij.ide.plugins

object PluginManagerCore {
  const val ULTIMATE_PLUGIN_ID: String = "com.intellij.modules.ultimate"

  private val declaredIds: Set<String> by lazy {
    PluginManagerCore::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMapTo(HashSet()) { url ->
      val text = url.openStream().use { it.readBytes().decodeToString() }
      Regex("<id>\\s*([^<]+?)\\s*</id>").findAll(text).map { it.groupValues[1] }.toList()
    }
  }

  @JvmStatic fun getPlugin(id: com.intellij.openapi.extensions.PluginId?): IdeaPluginDescriptor? =
    if (id == null || id.idString !in declaredIds) null
    else object : IdeaPluginDescriptor {
      override fun getPluginId() = id
      override fun getName() = id.idString
    }

  /**
   * Any id no plugin.xml declares counts as disabled here, unlike the host.
   */
  @JvmStatic fun isDisabled(pluginId: String): Boolean = pluginId !in declaredIds
}
