// Stand-in for the host's shorthand for the local port a resolved port binding is reached at.
package com.intellij.execution.target

val TargetEnvironment.ResolvedPortBinding.localPort: Int get() = localEndpoint.port
