// Stand-in for the host's handler of an operating system process: reads its output to listeners and reports its end.
package com.intellij.execution.process;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OSProcessHandler extends ProcessHandler {
  private final Process process;
  private final String commandLine;
  private final Charset charset;

  public OSProcessHandler(Process process, String commandLine, Charset charset) {
    this.process = process;
    this.commandLine = commandLine;
    this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
  }
  public OSProcessHandler(Process process, String commandLine) { this(process, commandLine, null); }

  public Process getProcess() { return process; }
  public String getCommandLine() { return commandLine; }
  public Charset getCharset() { return charset; }

  @Override
  public void startNotify() {
    if (isStartNotified()) return;
    super.startNotify();
    Thread out = reader(process.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread err = reader(process.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread waiter = new Thread(() -> {
      try {
        int code = process.waitFor();
        out.join();
        err.join();
        notifyProcessTerminated(code);
      }
      catch (InterruptedException ignored) {
      }
    }, "process waiter: " + commandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread reader(InputStream stream, com.intellij.openapi.util.Key<?> type) {
    Thread t = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, charset))) {
        String line;
        while ((line = r.readLine()) != null) notifyTextAvailable(line + "\n", type);
      }
      catch (java.io.IOException ignored) {
      }
    }, "process output: " + commandLine);
    t.setDaemon(true);
    t.start();
    return t;
  }

  @Override protected void destroyProcessImpl() { process.destroy(); }
  @Override protected void detachProcessImpl() { notifyProcessDetached(); }
  @Override public boolean detachIsDefault() { return false; }
  @Override public OutputStream getProcessInput() { return process.getOutputStream(); }
}
