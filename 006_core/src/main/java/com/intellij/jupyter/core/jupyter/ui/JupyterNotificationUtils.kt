/*
 * Shows an exception to the user in a modal dialog: a one-line text for the throwable on top, and
 * its full stack trace in a collapsible group below. `showExceptionDialog` builds the panel with
 * the Kotlin UI DSL and hands it to a `DialogBuilder` that has only an OK action.
 * `createStackPanel` supplies the scrollable, non-wrapping trace view that the group holds.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.scale.JBUIScale

import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Toolkit

import javax.swing.JScrollPane
import javax.swing.JTextArea

import kotlin.math.max
import kotlin.math.min

internal object JupyterNotificationUtils {
  fun showExceptionDialog(project: Project, throwable: Throwable) {
    val textScrollPanel = createStackPanel(throwable.stackTraceToString())
    val dialogPanel: DialogPanel = panel {
      row {
        label(throwable.toPresentableText())
      }
      collapsibleGroup(JupyterBundle.message("exception.dialog.stacktrace.title")) {
        row {
          // `Align.FILL` lets the trace view stretch to the group's width and height, while the
          // scroll pane's preferred size sets its starting size.
          cell(textScrollPanel).align(Align.FILL)
        }.bottomGap(BottomGap.NONE).topGap(TopGap.NONE).layout(RowLayout.INDEPENDENT)
      }
    }
    DialogBuilder(project).apply {
      addOkAction()
      setCenterPanel(dialogPanel)
      setTitle(JupyterBundle.message("notification.title.jupyter"))
      show()
    }
  }

  fun createStackPanel(stackTrace: String): JScrollPane {
    // Line wrapping is off so each stack frame stays on one line, and wide frames scroll sideways.
    // Resetting the caret to 0 after setting the text keeps the view at the first line of the
    // trace.
    val stackEditor = JTextArea().apply {
      lineWrap = false
      text = stackTrace
      caretPosition = 0
      rows = 4
    }
    val fontMetrics: FontMetrics = stackEditor.getFontMetrics(stackEditor.font)
    val lineHeight: Int = fontMetrics.ascent - fontMetrics.descent
    // The width is a fifth of the screen, but at least 500: a 1920-pixel screen gives 384, so 500
    // is used; a 3840-pixel screen gives 768.
    val bestWidth: Int = max(500, Toolkit.getDefaultToolkit().screenSize.width / 5)
    return ScrollPaneFactory.createScrollPane(stackEditor, true).apply {
      // The height is the text area's own preferred height, at least two line heights, capped at a
      // scaled 200. A long trace that prefers 1000 pixels gets 200 at scale 1, and the rest
      // scrolls.
      preferredSize = Dimension(bestWidth, min(JBUIScale.scale(200), max(2 * lineHeight, stackEditor.preferredSize.height)))
    }
  }
}
