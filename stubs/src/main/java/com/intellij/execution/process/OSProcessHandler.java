// Stand-in for the host's handler of an operating system process: reads its output to listeners and reports its end.
package com.intellij.execution.process;

import com.intellij.util.io.BaseOutputReader;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OSProcessHandler extends ProcessHandler {
  protected final Process myProcess;
  protected ProcessWaitFor myWaitFor;
  private final String commandLine;
  private final Charset charset;

  public OSProcessHandler(Process process, String commandLine, Charset charset) {
    this.myProcess = process;
    this.commandLine = commandLine;
    this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
  }
  public OSProcessHandler(Process process, String commandLine) { this(process, commandLine, null); }

  public Process getProcess() { return myProcess; }
  protected String getCommandLineForLog() { return commandLine; }
  /**
   * This stub's readers never use these options, unlike the host, where they shape how output is
   * read.
   */
  protected BaseOutputReader.Options readerOptions() { return new BaseOutputReader.Options(); }
  protected boolean shouldDestroyProcessRecursively() { return true; }

  /** Whether the operating system can kill [process]: it is a native process with a pid. */
  protected static boolean processCanBeKilledByOS(Process process) {
    try { process.toHandle(); return true; } catch (UnsupportedOperationException e) { return false; }
  }

  protected void killProcessTree(Process process) {
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
  }

  protected java.util.concurrent.Future<?> executeTask(Runnable task) { return java.util.concurrent.CompletableFuture.runAsync(task); }
  public String getCommandLine() { return commandLine; }
  public Charset getCharset() { return charset; }

  @Override
  public void startNotify() {
    if (isStartNotified()) return;
    super.startNotify();
    Thread out = reader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread err = reader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    myWaitFor = new ProcessWaitFor(myProcess, code -> {
      try {
        out.join();
        err.join();
        notifyProcessTerminated(code);
      }
      catch (InterruptedException ignored) {
      }
    }, "process waiter: " + commandLine);
  }

  private Thread reader(InputStream stream, com.intellij.openapi.util.Key<?> type) {
    Thread t = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, charset))) {
        // Each line end becomes "\n", and one is added to a last line that had none; the host
        // passes on the text as read.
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

  @Override protected void destroyProcessImpl() { doDestroyProcess(); }
  protected void doDestroyProcess() { myProcess.destroy(); }
  @Override protected void detachProcessImpl() { notifyProcessDetached(); }
  @Override public boolean detachIsDefault() { return false; }
  @Override public OutputStream getProcessInput() { return myProcess.getOutputStream(); }
}
