// Stand-in for the host's run configuration type: an id, a name and its factories.
package com.intellij.execution.configurations;

import javax.swing.Icon;

public interface ConfigurationType {
  String getDisplayName();
  String getConfigurationTypeDescription();
  Icon getIcon();
  String getId();
  ConfigurationFactory[] getConfigurationFactories();
  default boolean isDumbAware() { return false; }
}
