// Stand-in for the host's extension of run configurations: patches their command line and stores its own data.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import org.jdom.Element;

public abstract class RunConfigurationExtensionBase<T extends RunConfiguration> {
  public abstract boolean isApplicableFor(T configuration);
  public abstract void patchCommandLine(T configuration, RunnerSettings runnerSettings, GeneralCommandLine cmdLine, String runnerId);

  public boolean isEnabledFor(T applicableConfiguration, RunnerSettings runnerSettings) { return true; }
  public void readExternal(T runConfiguration, Element element) {}
  public void writeExternal(T runConfiguration, Element element) {}
}
