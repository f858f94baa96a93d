// Stand-in for the host's lookup of a registered configuration type by class.
package com.intellij.execution.configurations;

import com.intellij.ide.plugins.PluginRegistry;

public class ConfigurationTypeUtil {
  public static <T extends ConfigurationType> T findConfigurationType(Class<T> configurationTypeClass) {
    for (Object type : PluginRegistry.INSTANCE.extensions("com.intellij.configurationType")) {
      if (configurationTypeClass.isInstance(type)) return configurationTypeClass.cast(type);
    }
    throw new IllegalStateException("configuration type " + configurationTypeClass.getName() + " is not registered");
  }
}
