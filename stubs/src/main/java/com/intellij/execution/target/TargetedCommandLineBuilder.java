// Stand-in for the host's builder of a command line for a run target; parameters are target values.
package com.intellij.execution.target;

import com.intellij.execution.target.value.TargetValue;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TargetedCommandLineBuilder {
  private final TargetEnvironmentRequest request;
  private TargetValue<String> exePath = TargetValue.fixed("");
  private final List<TargetValue<String>> parameters = new ArrayList<>();
  private final Map<String, String> environment = new LinkedHashMap<>();
  private final Set<File> filesToDeleteOnTermination = new LinkedHashSet<>();
  private String workingDirectory;
  private Charset charset = StandardCharsets.UTF_8;

  public TargetedCommandLineBuilder(TargetEnvironmentRequest request) { this.request = request; }

  public TargetEnvironmentRequest getRequest() { return request; }
  public void setExePath(TargetValue<String> exePath) { this.exePath = exePath; }
  public void setExePath(String exePath) { this.exePath = TargetValue.fixed(exePath); }
  public TargetValue<String> getExePath() { return exePath; }
  public void addParameter(String parameter) { parameters.add(TargetValue.fixed(parameter)); }
  public void addParameter(TargetValue<String> parameter) { parameters.add(parameter); }
  public void addParameters(List<String> parameters) { parameters.forEach(this::addParameter); }
  public void addParametersAt(int index, List<? extends TargetValue<String>> parameters) { this.parameters.addAll(index, parameters); }
  public List<TargetValue<String>> getParameters() { return parameters; }
  public void addEnvironmentVariable(String name, String value) { environment.put(name, value); }
  public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
  public void setCharset(Charset charset) { this.charset = charset; }
  public void addFileToDeleteOnTermination(File file) { filesToDeleteOnTermination.add(file); }
  public Set<File> getFilesToDeleteOnTermination() { return filesToDeleteOnTermination; }

  /** Resolves the target values; a parameter that resolves to null is left out. */
  public TargetedCommandLine build() {
    // Values are resolved when the command line is built here, while the host's command line keeps
    // target values and resolves them when its commands are collected.
    List<String> resolved = parameters.stream().map(TargetValue::getValue).filter(Objects::nonNull).toList();
    return new TargetedCommandLine(exePath.getValue(), resolved, environment, workingDirectory, charset);
  }
}
