// Stand-in for the host's command line of a local process: executable, parameters, environment, working directory.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private String exePath;
  private final List<String> parameters = new ArrayList<>();
  private final Map<String, String> environment = new LinkedHashMap<>();
  private File workDirectory;
  private Charset charset = StandardCharsets.UTF_8;

  public GeneralCommandLine() {}
  public GeneralCommandLine(String... command) { this(Arrays.asList(command)); }
  public GeneralCommandLine(List<String> command) {
    if (!command.isEmpty()) {
      exePath = command.get(0);
      parameters.addAll(command.subList(1, command.size()));
    }
  }

  public String getExePath() { return exePath; }
  public GeneralCommandLine withExePath(String exePath) { this.exePath = exePath; return this; }
  public void setExePath(String exePath) { this.exePath = exePath; }
  public List<String> getParametersList() { return parameters; }
  public GeneralCommandLine withParameters(String... parameters) { this.parameters.addAll(Arrays.asList(parameters)); return this; }
  public GeneralCommandLine withParameters(List<String> parameters) { this.parameters.addAll(parameters); return this; }
  public void addParameter(String parameter) { parameters.add(parameter); }
  public void addParameters(String... parameters) { this.parameters.addAll(Arrays.asList(parameters)); }
  public void addParameters(List<String> parameters) { this.parameters.addAll(parameters); }
  public Map<String, String> getEnvironment() { return environment; }
  public GeneralCommandLine withEnvironment(Map<String, String> environment) { this.environment.putAll(environment); return this; }
  public GeneralCommandLine withEnvironment(String name, String value) { environment.put(name, value); return this; }
  public File getWorkDirectory() { return workDirectory; }
  public GeneralCommandLine withWorkDirectory(String path) { workDirectory = path == null ? null : new File(path); return this; }
  public GeneralCommandLine withWorkDirectory(File dir) { workDirectory = dir; return this; }
  public void setWorkDirectory(String path) { withWorkDirectory(path); }
  public Charset getCharset() { return charset; }
  public GeneralCommandLine withCharset(Charset charset) { this.charset = charset; return this; }

  public List<String> getCommandLineList(String exeName) {
    List<String> all = new ArrayList<>();
    all.add(exeName != null ? exeName : exePath);
    all.addAll(parameters);
    return all;
  }
  /**
   * Joins with plain spaces, so a parameter that contains spaces is not quoted, unlike the host.
   */
  public String getCommandLineString() { return String.join(" ", getCommandLineList(null)); }

  public Process createProcess() throws ExecutionException {
    // There is no check that the working directory exists before the start; the host throws an
    // ExecutionException for a missing one, while here the failure comes from ProcessBuilder's
    // IOException.
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
    builder.environment().putAll(environment);
    if (workDirectory != null) builder.directory(workDirectory);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }

  @Override
  public String toString() { return getCommandLineString(); }
}
