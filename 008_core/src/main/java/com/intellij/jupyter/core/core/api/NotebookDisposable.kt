/*
 * Gives each project, or the application when there is no project, a coroutine scope whose
 * lifetime matches a platform service. Disposing the service cancels its SupervisorJob, which
 * stops every coroutine launched in it. Because the job is a SupervisorJob, one failing child does
 * not cancel its siblings.
 */
package com.intellij.jupyter.core.core.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

sealed class NotebookDisposable : Disposable, CoroutineScope {
  companion object {
    /**
     * A null project yields the application-level instance.
     */
    fun forProject(project: Project?): NotebookDisposable {
      if (project != null) {
        return project.service<ForProject>()
      }
      else {
        return forApp
      }
    }

    val forApp: NotebookDisposable
      get() = service<ForApp>()
  }

  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName(this::class.java.name)

  @Service
  private class ForApp : NotebookDisposable()

  @Service(Service.Level.PROJECT)
  private class ForProject(project: Project) : NotebookDisposable()

  override fun dispose() {
    this.cancel("Disposed ${this::class.java.simpleName}")
  }
}
