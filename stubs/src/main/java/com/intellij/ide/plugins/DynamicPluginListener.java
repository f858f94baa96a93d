// Stand-in for the host's listener of plug-ins loaded and unloaded while the IDE runs.
package com.intellij.ide.plugins;

public interface DynamicPluginListener {
  default void beforePluginLoaded(IdeaPluginDescriptor pluginDescriptor) {}

  default void pluginLoaded(IdeaPluginDescriptor pluginDescriptor) {}

  default void beforePluginUnload(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {}

  default void pluginUnloaded(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {}
}
