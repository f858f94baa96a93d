/*
 * Sends the current dark or light state for notebook outputs to every registered
 * ThemeChangedListener extension whenever that state may have changed. installThemeManager sends
 * it once right away. It sends it again when a kernel session starts for this editor's file, when
 * the IDE color scheme changes, or when Jupyter settings change, and all of these subscriptions
 * end with the given disposable. Each refresh builds its event on the calling thread and hands it
 * to the listeners in the background.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsChangeListener
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.getKernelSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.ui.JBColor

internal object JupyterThemeManager {

  internal fun installThemeManager(editor: Editor, disposable: Disposable) {
    configureColorTheme(editor)

    JupyterExecutionListener.register(disposable, object : JupyterExecutionListener {
      override suspend fun sessionCreated(session: JupyterNotebookSession) {
        // The listener can see sessions of any notebook, so only a session whose file matches this
        // editor's document triggers a refresh.
        if (session.virtualFile.file != FileDocumentManager.getInstance().getFile(editor.document))
          return

        // The new session is passed in directly instead of taking the default from
        // getKernelSession.
        configureColorTheme(editor, session)
      }
    })

    val appConn = ApplicationManager.getApplication().messageBus.connect(disposable)

    appConn.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      // Only this path sets wasColorSchemeChanged, so listeners can tell a real scheme switch from
      // a settings or session refresh.
      configureColorTheme(editor, wasColorSchemeChanged = true)
    })

    appConn.subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsChangeListener { _, _ ->
      configureColorTheme(editor)
    })
  }

  private fun configureColorTheme(editor: Editor,
                                  session: JupyterNotebookSession? = editor.getKernelSession(),
                                  wasColorSchemeChanged: Boolean = false) {
    // Dark is reported only when the IDE theme is dark and the inversion setting is on; for
    // example, a dark theme with the setting off gives false.
    val darcula = !JBColor.isBright() && JupyterSettings.getInstance().invertImageOutputsUnderDarkTheme
    val event = JupyterThemeChangedEvent(editor, session, darcula, wasColorSchemeChanged)
    // The event is built before launching, so it holds the session and flags as they were when the
    // refresh was requested.
    launchBackground {
      ThemeChangedListener.EP.extensionList.forEach { listener -> listener.themeChanged(event) }
    }
  }
}
