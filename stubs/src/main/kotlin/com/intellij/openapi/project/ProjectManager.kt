// Stand-in for the host's project manager: the projects open in the application.
package com.intellij.openapi.project

open class ProjectManager {
  private val projects = mutableListOf<Project>()

  open val openProjects: Array<Project> get() = synchronized(projects) { projects.toTypedArray() }

  /** The template project of new projects; the stand-in host has none. */
  open val defaultProject: Project get() = throw UnsupportedOperationException("stand-in host: no default project")

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
