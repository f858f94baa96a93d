// Stand-in for the host's target environment functions: a fixed value, and the path a local path has on the target (on the local target, itself).
package com.intellij.execution.target.value

import com.intellij.execution.target.TargetEnvironment
import java.nio.file.Path
import java.util.function.Function

fun constant(value: String): Function<TargetEnvironment, String> = TargetEnvironmentFunctions.constant(value)

fun targetPath(localPath: Path): Function<TargetEnvironment, String> = TargetEnvironmentFunctions.getTargetEnvironmentValueForLocalPath(localPath)
