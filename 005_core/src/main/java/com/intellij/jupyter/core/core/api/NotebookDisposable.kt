/*
 * Provides coroutine scopes tied to the application or to a project. Each is a disposable service
 * whose coroutines are cancelled when it is disposed.
 */
package com.intellij.jupyter.core.core.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

sealed class NotebookDisposable : Disposable, CoroutineScope {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the others in the scope.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName(javaClass.name)

  companion object {
    val forApp: NotebookDisposable get() = service<ForApp>()
    // A null project falls back to the application-level scope.
    fun forProject(project: Project?): NotebookDisposable = project?.service<ForProject>() ?: forApp
  }

  @Service
  private class ForApp : NotebookDisposable()

  @Service(Service.Level.PROJECT)
  private class ForProject(project: Project) : NotebookDisposable()

  override fun dispose() {
    cancel("Disposed ${javaClass.simpleName}")
  }
}
