// Stand-in for the host's plug-in settings page; there is no settings dialog here.
package com.intellij.ide.plugins;

import com.intellij.openapi.project.Project;
import java.util.Collection;

public class PluginManagerConfigurable {
  public static void showPluginConfigurable(Project project, Collection<String> pluginsToSelect) {
    // IntelliJ shows the plug-ins dialog; this always throws.
    throw new UnsupportedOperationException("stand-in host: the plug-in settings page");
  }
}
