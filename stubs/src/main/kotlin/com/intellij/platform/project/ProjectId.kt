// Stand-in for the host's serializable id of a project, used to name a project across processes.
package com.intellij.platform.project

import kotlinx.serialization.Serializable

@Serializable
data class ProjectId(val serializedValue: String)

private val PROJECT_ID_KEY = com.intellij.openapi.util.Key.create<ProjectId>("ProjectId")

/** The project's id, made on first use. */
fun com.intellij.openapi.project.Project.projectId(): ProjectId =
  getUserData(PROJECT_ID_KEY) ?: ProjectId(java.util.UUID.randomUUID().toString()).also { putUserData(PROJECT_ID_KEY, it) }

/** The open project with this id, or null. */
fun ProjectId.findProjectOrNull(): com.intellij.openapi.project.Project? =
  com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstOrNull { it.getUserData(PROJECT_ID_KEY) == this }

/** The open project with this id; fails when no open project has it. */
fun ProjectId.findProject(): com.intellij.openapi.project.Project = findProjectOrNull() ?: error("No open project with id $serializedValue")
