// Stand-in for the Python plug-in's factory of target requests for an SDK: every stand-in SDK runs on the local machine.
package com.jetbrains.python.run

import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

object PythonInterpreterTargetEnvironmentFactory {
  @JvmStatic
  fun findPythonTargetInterpreter(sdk: Sdk, project: Project?): HelpersAwareTargetEnvironmentRequest =
    object : HelpersAwareTargetEnvironmentRequest {
      override val targetEnvironmentRequest: TargetEnvironmentRequest = LocalTargetEnvironmentRequest()
    }
}
