// Stand-in for the host Python debugger's service that runs value-loading tasks off the caller's thread.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PyDebugValueExecutionService {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public static PyDebugValueExecutionService getInstance(Project project) {
    return project.getService(PyDebugValueExecutionService.class);
  }

  public void submitTask(PyFrameAccessor frameAccessor, Runnable task) {
    executor.submit(task);
  }
}
