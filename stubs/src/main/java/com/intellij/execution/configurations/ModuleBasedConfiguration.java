// Stand-in for the host's run configuration bound to a module, with options kept in a state object.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import java.util.Collection;
import javax.swing.Icon;
import org.jdom.Element;

public abstract class ModuleBasedConfiguration<ConfigurationModule extends RunConfigurationModule, Options extends ModuleBasedConfigurationOptions>
  implements RunConfiguration {
  private String name;
  private final ConfigurationModule configurationModule;
  private final ConfigurationFactory factory;
  private final ModuleBasedConfigurationOptions options;

  protected ModuleBasedConfiguration(String name, ConfigurationModule configurationModule, ConfigurationFactory factory) {
    this.name = name;
    this.configurationModule = configurationModule;
    this.factory = factory;
    ModuleBasedConfigurationOptions created;
    try {
      Class<? extends com.intellij.openapi.components.BaseState> optionsClass = factory.getOptionsClass();
      created = optionsClass == null ? new ModuleBasedConfigurationOptions() : (ModuleBasedConfigurationOptions)optionsClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    this.options = created;
  }

  public abstract Collection<Module> getValidModules();

  private boolean allowRunningInParallel;

  public ConfigurationModule getConfigurationModule() { return configurationModule; }
  public void setModule(Module module) { configurationModule.setModule(module); }
  public Module[] getModules() { Module m = configurationModule.getModule(); return m == null ? new Module[0] : new Module[]{m}; }
  public boolean isAllowRunningInParallel() { return allowRunningInParallel; }
  public void setAllowRunningInParallel(boolean value) { allowRunningInParallel = value; }
  protected ModuleBasedConfigurationOptions getOptions() { return options; }
  @Override public ConfigurationFactory getFactory() { return factory; }
  @Override public Project getProject() { return configurationModule.getProject(); }
  @Override public String getName() { return name; }
  @Override public void setName(String name) { this.name = name; }
  @Override public Icon getIcon() { return factory.getIcon(); }
  /**
   * Reads and writes only the options and not the bound module, which the host also stores.
   */
  @Override public void readExternal(Element element) { options.readExternal(element); }
  @Override public void writeExternal(Element element) { options.writeExternal(element); }
}
