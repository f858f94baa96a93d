// Stand-in for the host's description of a loaded plug-in.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  String getName();

  default String getVersion() { return null; }
}
