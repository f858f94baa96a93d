/*
 * Defines the extension point for notebook session factories, and a helper that picks a supporting
 * factory, builds a session with it and records how long it took and whether it succeeded through
 * JupyterConnectionsCollector. A failed build is logged as unsuccessful and then rethrown, so the
 * statistics also cover failed starts.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface JupyterNotebookSessionFactory {
  /**
   * The companion helper builds only with a factory that returned true here or one the caller
   * passed in.
   */
  suspend fun checkIsSupported(file: BackedNotebookVirtualFile, project: Project): Boolean
  suspend fun buildSession(project: Project, file: BackedNotebookVirtualFile): JupyterNotebookSession


  companion object {
    /**
     * Factories registered under this id are queried in extension list order.
     */
    internal val EP_NAME = ExtensionPointName<JupyterNotebookSessionFactory>("com.intellij.jupyter.core.notebookSessionFactory")

    suspend fun buildSession(
      project: Project,
      file: BackedNotebookVirtualFile,
      supportingFactory: JupyterNotebookSessionFactory? = null,
    ): JupyterNotebookSession {

      // Takes the first registered factory whose checkIsSupported returns true, so registration
      // order decides among several supporting factories; none supporting throws
      // IllegalStateException. A caller that has already asked them hands in the one it found.
      val factory = supportingFactory ?: EP_NAME.extensionList.firstOrNull{ it.checkIsSupported(file, project) } ?: error("Could not find Jupyter notebook session factory")
      // The wall-clock timer starts after a factory is chosen, so checkIsSupported calls are not
      // counted in the logged time.
      val startTime = System.currentTimeMillis()
      return try {
        factory.buildSession(project, file).also {
          val time = System.currentTimeMillis() - startTime
          JupyterConnectionsCollector.logJupyterSessionStart(factory::class.java, time, true)
        }
      } catch (t: Throwable) {
        // Catching Throwable also logs a cancelled build as a failed start before the exception is
        // rethrown unchanged.
        val time = System.currentTimeMillis() - startTime
        JupyterConnectionsCollector.logJupyterSessionStart(factory::class.java, time, false)
        throw t
      }
    }
  }
}
