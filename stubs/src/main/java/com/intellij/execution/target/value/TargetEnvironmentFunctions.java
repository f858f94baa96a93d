// Stand-in for the host's functions from a run target to a value on it.
package com.intellij.execution.target.value;

import com.intellij.execution.target.TargetEnvironment;
import java.nio.file.Path;
import java.util.function.Function;

public class TargetEnvironmentFunctions {
  /** The path a local path has on the target. */
  public static Function<TargetEnvironment, String> targetPath(Path localPath) { return getTargetEnvironmentValueForLocalPath(localPath); }

  /** A value that is the same on every target. */
  public static Function<TargetEnvironment, String> constant(String value) { return environment -> value; }

  /** The path a local path has on the target; on the local target it is the path itself. */
  public static Function<TargetEnvironment, String> getTargetEnvironmentValueForLocalPath(Path localPath) {
    // Local path even on remote targets, unlike IntelliJ.
    return environment -> localPath.toString();
  }
}
