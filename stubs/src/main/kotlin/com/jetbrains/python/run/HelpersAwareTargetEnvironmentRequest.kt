// Stand-in for the Python plug-in's target request that knows where the Python helpers lie on the target (here: the local machine).
package com.jetbrains.python.run

import com.intellij.execution.target.TargetEnvironmentRequest

interface HelpersAwareTargetEnvironmentRequest {
  val targetEnvironmentRequest: TargetEnvironmentRequest
}
