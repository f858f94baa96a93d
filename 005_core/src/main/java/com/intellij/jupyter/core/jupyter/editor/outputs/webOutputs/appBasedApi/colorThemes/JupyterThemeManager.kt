/*
 * Tells every registered ThemeChangedListener extension how the outputs of one Jupyter editor
 * should be themed. installThemeManager sends an event at once, then again when a kernel session
 * is created, when the editor color scheme changes, and when Jupyter settings change. The runtime
 * listener and the message bus subscriptions are tied to the given disposable, so they end when it
 * is disposed.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsChangeListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.getKernelSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.JBColor
import com.intellij.util.messages.MessageBusConnection

object JupyterThemeManager {
  internal fun installThemeManager(editor: Editor, disposable: Disposable) {
    // Editors with no project get no theme handling: no event is sent and nothing is subscribed.
    val project = editor.project ?: return

    configureColorTheme(editor)

    JupyterRuntimeListener.register(disposable, object : JupyterRuntimeListener {
        override fun sessionCreated(session: JupyterNotebookSession) {
          // The new session is passed in directly instead of being read from the editor by the
          // default argument.
          configureColorTheme(editor, session)
        }
      })

    connect(ApplicationManager.getApplication(), disposable)
      .apply {
        // Only this path sets wasColorSchemeChanged to true; settings changes and new sessions
        // report false.
        subscribe(EditorColorsManager.TOPIC, EditorColorsListener { configureColorTheme(editor, wasColorSchemeChanged = true) })
        subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsChangeListener { _, _ -> configureColorTheme(editor) })
      }
  }

  private fun connect(componentManager: ComponentManager, disposable: Disposable): MessageBusConnection = componentManager.messageBus.connect(disposable)

  private fun configureColorTheme(
    editor: Editor,
    session: JupyterNotebookSession? = editor.getKernelSession(),
    wasColorSchemeChanged: Boolean = false
  ) {
    // True only when the look is dark and the invert setting is on, so a dark theme with the
    // setting off gives false.
    val darcula = !JBColor.isBright() && JupyterSettings.getInstance().invertImageOutputsUnderDarkTheme
    val event = JupyterThemeChangedEvent(editor, session, darcula, wasColorSchemeChanged)
    // Listeners run in extension list order on the calling thread.
    ThemeChangedListener.EP.extensionList.forEach { it.themeChanged(event) }
  }
}
