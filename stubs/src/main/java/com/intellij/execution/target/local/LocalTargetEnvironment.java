// Stand-in for the host's local run target: starts processes on this machine.
package com.intellij.execution.target.local;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;
import java.io.File;
import java.io.IOException;

public class LocalTargetEnvironment extends TargetEnvironment {
  /** On this machine a target port is reached at itself (or at the local port the binding names). */
  public LocalTargetEnvironment(TargetEnvironmentRequest request) {
    super(request);
    if (request instanceof LocalTargetEnvironmentRequest local) {
      for (TargetPortBinding binding : local.getTargetPortBindings()) {
        int localPort = binding.getLocal() != null ? binding.getLocal() : binding.getTarget();
        getTargetPortBindings().put(binding, new ResolvedPortBinding(new HostPort("127.0.0.1", localPort), new HostPort("127.0.0.1", binding.getTarget())));
      }
    }
  }

  @Override
  public Process createProcess(TargetedCommandLine commandLine, ProgressIndicator indicator) throws ExecutionException {
    // The command line's charset and the progress indicator are not used here, while the host's
    // local target passes the charset into the command line it starts.
    ProcessBuilder builder = new ProcessBuilder(commandLine.collectCommandsSynchronously());
    builder.environment().putAll(commandLine.getEnvironmentVariables());
    if (commandLine.getWorkingDirectory() != null) builder.directory(new File(commandLine.getWorkingDirectory()));
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }

  @Override
  public void shutdown() {}
}
