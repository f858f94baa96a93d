// Stand-in for the host's command line for a run target: resolved executable, parameters, environment and working directory.
package com.intellij.execution.target;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TargetedCommandLine {
  private final String exePath;
  private final List<String> parameters;
  private final Map<String, String> environment;
  private final String workingDirectory;
  private final Charset charset;

  public TargetedCommandLine(String exePath, List<String> parameters, Map<String, String> environment, String workingDirectory, Charset charset) {
    this.exePath = exePath;
    this.parameters = parameters;
    this.environment = environment;
    this.workingDirectory = workingDirectory;
    this.charset = charset;
  }

  public List<String> collectCommandsSynchronously() {
    List<String> commands = new ArrayList<>();
    commands.add(exePath);
    commands.addAll(parameters);
    return commands;
  }
  public String getExePath() { return exePath; }
  public List<String> getParameters() { return parameters; }
  public Map<String, String> getEnvironmentVariables() { return environment; }
  public String getWorkingDirectory() { return workingDirectory; }
  public Charset getCharset() { return charset; }
  public String getCommandPresentation(TargetEnvironment target) { return String.join(" ", collectCommandsSynchronously()); }
}
