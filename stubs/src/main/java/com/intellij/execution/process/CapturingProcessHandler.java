// Stand-in for the host's handler that runs a process to its end and captures what it prints.
package com.intellij.execution.process;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class CapturingProcessHandler {
  private final Process process;
  private final Charset charset;
  private final String commandLine;

  public CapturingProcessHandler(Process process, Charset charset, String commandLine) {
    this.process = process;
    this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    this.commandLine = commandLine;
  }

  public String getCommandLine() { return commandLine; }

  /** Waits up to [timeoutInMilliseconds] for the process; on timeout it is killed when [destroyOnTimeout]. */
  public ProcessOutput runProcess(int timeoutInMilliseconds, boolean destroyOnTimeout) {
    CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
    boolean finished;
    try {
      finished = process.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      finished = false;
    }
    if (!finished && destroyOnTimeout) process.destroyForcibly();
    // On timeout the output read so far is dropped, unlike the host, which returns what it
    // captured before the timeout.
    String out = finished ? stdout.join() : "";
    String err = finished ? stderr.join() : "";
    return new ProcessOutput(out, err, finished ? process.exitValue() : -1, !finished, false);
  }

  private String read(java.io.InputStream stream) {
    try { return new String(stream.readAllBytes(), charset); }
    catch (java.io.IOException e) { return ""; }
  }
}
