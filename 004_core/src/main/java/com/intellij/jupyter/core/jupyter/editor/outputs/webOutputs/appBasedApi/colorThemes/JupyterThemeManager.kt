/*
 * Keeps notebook outputs in step with the IDE look. configureColorTheme builds a
 * JupyterThemeChangedEvent and passes it to each registered ThemeChangedListener in turn.
 * installThemeManager runs it once in the background at install time, then again when a kernel
 * session is created for this editor's file, when the color scheme changes and when Jupyter
 * settings change. Both subscriptions and the execution listener are tied to the given disposable.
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

object JupyterThemeManager {
  internal fun installThemeManager(editor: Editor, disposable: Disposable) {
    launchBackground {
      configureColorTheme(editor)
    }

    JupyterExecutionListener.register(disposable, object : JupyterExecutionListener {
      override suspend fun sessionCreated(session: JupyterNotebookSession) {
        // Session events arrive for every notebook; only a session whose file is this editor's
        // document goes on.
        if (session.virtualFile.file != FileDocumentManager.getInstance().getFile(editor.document)) {
          return
        }

        configureColorTheme(editor, session)
      }
    })

    val appConn = ApplicationManager.getApplication().messageBus.connect(disposable)

    appConn.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      launchBackground {
        // Only this trigger marks the scheme as changed; the others pass false.
        configureColorTheme(editor, wasColorSchemeChanged = true)
      }
    })

    appConn.subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsChangeListener { _, _ ->
      launchBackground {
        configureColorTheme(editor)
      }
    })
  }

  /**
   * The session default is evaluated on each call, so triggers that pass no session use the
   * editor's current kernel session.
   */
  private suspend fun configureColorTheme(
    editor: Editor,
    session: JupyterNotebookSession? = getKernelSession(editor),
    wasColorSchemeChanged: Boolean = false,
  ) {
    // Inverting needs both a dark theme and the setting; a bright theme gives false whatever the
    // setting.
    val invertImageOutputsUnderDarkTheme = !JBColor.isBright() && JupyterSettings.getInstance().invertImageOutputsUnderDarkTheme
    val event = JupyterThemeChangedEvent(editor, session, invertImageOutputsUnderDarkTheme, wasColorSchemeChanged)
    for (listener in ThemeChangedListener.EP.extensionList) {
      listener.themeChanged(event)
    }
  }
}
