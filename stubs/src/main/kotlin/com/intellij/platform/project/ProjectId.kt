// Stand-in for the host's serializable id of a project, used to name a project across processes.
package com.intellij.platform.project

import kotlinx.serialization.Serializable

@Serializable
data class ProjectId(val serializedValue: String)
