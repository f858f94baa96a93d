// Stand-in for the host's process handler that can kill its process and colours its output.
package com.intellij.execution.process;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Set;

/**
 * No ANSI decoding here: output reaches listeners uncoloured, unlike the host.
 */
public class KillableColoredProcessHandler extends KillableProcessHandler {
  public KillableColoredProcessHandler(Process process, String commandLine, Charset charset) { super(process, commandLine, charset); }
  public KillableColoredProcessHandler(Process process, String commandLine) { super(process, commandLine); }

  public void killProcess() { getProcess().destroyForcibly(); }

  /** Deletes the given files once the process has ended. */
  public static class Silent extends KillableColoredProcessHandler {
    public Silent(Process process, String commandLine, Charset charset, Set<File> filesToDelete) {
      super(process, commandLine, charset);
      addProcessListener(new ProcessListener() {
        @Override
        public void processTerminated(ProcessEvent event) {
          if (filesToDelete != null) filesToDelete.forEach(File::delete);
        }
      });
    }
  }
}
