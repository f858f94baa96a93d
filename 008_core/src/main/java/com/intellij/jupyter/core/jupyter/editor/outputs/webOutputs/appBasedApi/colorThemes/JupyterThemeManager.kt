/*
 * Tells every registered ThemeChangedListener the current dark or light state for one editor. It
 * does this once at install time and again when a session is created, the editor color scheme
 * changes, or the Jupyter settings change. Message-bus connections bound to the given Disposable
 * hold the subscriptions, so disposing it ends all notifications. Each trigger builds a new
 * JupyterThemeChangedEvent, so no theme state is kept between calls.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.jupyter.core.editor.settings.JUPYTER_DS_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterDSSettingsChangeListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.getKernelSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.JBColor
import com.intellij.util.messages.MessageBusConnection

internal object JupyterThemeManager {
  private fun ComponentManager.connect(disposable: Disposable): MessageBusConnection {
    return messageBus.connect(disposable)
  }

  internal fun installThemeManager(editor: Editor, disposable: Disposable) {
    // An editor without a project gets neither the initial theme nor any subscriptions.
    val project = editor.project ?: return
    configureColorTheme(editor)
    // Nothing filters by editor, so each sessionCreated on the project bus reconfigures this
    // editor with that session instead of the getKernelSession lookup.
    project.connect(disposable).subscribe(JupyterRuntimeService.Listener.TOPIC, object : JupyterRuntimeService.Listener {
      override fun sessionCreated(session: JupyterNotebookSession) {
        configureColorTheme(editor, session = session)
      }
    })

    // Color-scheme and settings topics are application-wide, so a change in any window reaches
    // this editor.
    ApplicationManager.getApplication().connect(disposable).apply {
      subscribe(
        EditorColorsManager.TOPIC,
        EditorColorsListener {
          configureColorTheme(editor, wasColorSchemeChanged = true)
        }
      )
      subscribe(
        JUPYTER_DS_SETTINGS_TOPIC,
        JupyterDSSettingsChangeListener { _, _ ->
          configureColorTheme(editor)
        }
      )
    }
  }

  private fun configureColorTheme(editor: Editor,
                                  session: JupyterNotebookSession? = editor.getKernelSession(),
                                  wasColorSchemeChanged: Boolean = false) {
    // The flag is true only for a dark IDE theme with the invert setting on; a dark theme with the
    // setting off yields false.
    val isDarkVisuallyAsIntellijDark = !JBColor.isBright() && JupyterDSSettings.getInstance().invertImageOutputsUnderDarkTheme
    val event = JupyterThemeChangedEvent(editor, session, isDarkVisuallyAsIntellijDark, wasColorSchemeChanged)
    // Listeners run synchronously on the calling thread, in extension-list order.
    for (listener in ThemeChangedListener.EP.extensionList) {
      listener.themeChanged(event)
    }
  }
}
