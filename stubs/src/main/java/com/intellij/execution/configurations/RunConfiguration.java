// Stand-in for the host's run configuration: a named, stored run profile of a project.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jdom.Element;

public interface RunConfiguration extends RunProfile, Cloneable {
  ConfigurationFactory getFactory();
  Project getProject();
  void setName(String name);
  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();
  default void checkConfiguration() throws RuntimeConfigurationException {}
  default void readExternal(Element element) {}
  default void writeExternal(Element element) {}
  default ConfigurationType getType() { return getFactory().getType(); }
}
