package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.impl.ProjectImpl
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 5 (settings pages): the registered "open settings" action opens the general settings page through the host's settings dialog. */
class SettingsPageTest {
  @Test
  fun `the general settings action makes its page's component, reset from the stored settings`() {
    ApplicationManager.getApplication()
    val project = ProjectImpl(Files.createTempDirectory("settings"))
    val settings = JupyterSettings.getInstance()
    // Set before the action makes the page, so the page is reset from a known value.
    settings.showAddCellPopUp = true
    // invokeAndWait runs the action on the Swing event thread and returns only after it has
    // finished.
    SwingUtilities.invokeAndWait {
      val action = ActionManager.getInstance().getAction("OpenJupyterGeneralSettingsAction")
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
      action.actionPerformed(AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null))
    }
    val page = ExtensionPointName.create<Configurable>("com.intellij.applicationConfigurable").findExtension(JupyterGeneralSettingsConfigurable::class.java)!!
    // the page shows what is stored; once the stored value changes, its component still holds the value it was reset from
    assertFalse(page.isModified)
    // Only the stored value changes here, not the component, yet isModified must now report the
    // difference.
    settings.showAddCellPopUp = false
    assertTrue(page.isModified)
  }
}
