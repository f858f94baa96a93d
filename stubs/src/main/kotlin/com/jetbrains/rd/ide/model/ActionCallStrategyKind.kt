// Stand-in for the host's choice of where an editor action runs in a split (frontend/backend) IDE.
package com.jetbrains.rd.ide.model

enum class ActionCallStrategyKind { FrontendOnly, BackendWithFrontendUpdate }
