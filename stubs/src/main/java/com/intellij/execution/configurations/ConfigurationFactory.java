// Stand-in for the host's run configuration factory: makes the template configuration of its type.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import javax.swing.Icon;

public abstract class ConfigurationFactory {
  private final ConfigurationType type;

  protected ConfigurationFactory(ConfigurationType type) { this.type = type; }

  public abstract RunConfiguration createTemplateConfiguration(Project project);
  /**
   * Returns the template itself with the name ignored; the host returns a clone renamed to the
   * name.
   */
  public RunConfiguration createConfiguration(String name, RunConfiguration template) { return template; }
  public ConfigurationType getType() { return type; }
  public String getId() { return type.getId(); }
  public String getName() { return type.getDisplayName(); }
  public Icon getIcon() { return type.getIcon(); }
  public boolean isApplicable(Project project) { return true; }
  public Class<? extends BaseState> getOptionsClass() { return null; }
}
