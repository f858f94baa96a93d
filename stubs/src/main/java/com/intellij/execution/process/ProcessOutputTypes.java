// Stand-in for the host's kinds of process output.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public class ProcessOutputTypes {
  /**
   * Plain Keys; IntelliJ's are ProcessOutputType.
   */
  public static final Key<?> SYSTEM = Key.create("system");
  public static final Key<?> STDOUT = Key.create("stdout");
  public static final Key<?> STDERR = Key.create("stderr");
}
