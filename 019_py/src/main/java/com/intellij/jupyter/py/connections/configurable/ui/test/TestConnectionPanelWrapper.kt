package com.intellij.jupyter.py.connections.configurable.ui.test

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.connections.configurable.ui.test.status.EmptyTestConnectionStatus
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestConnectionStatus
import com.intellij.jupyter.py.connections.configurable.ui.test.status.TestingInProcess
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A "Test Connection" button with the result of the last test beside it. [test] runs the check
 * and reports its outcome as a status instead of throwing.
 */
class TestConnectionPanelWrapper(private val test: () -> TestConnectionStatus) {
  private val resultLabel = JLabel()

  private val button = JButton(JupyterBundle.message("connection.test.button")).apply {
    addActionListener {
      // The in-progress status is set first and then replaced by whatever test() returns. test()
      // runs synchronously inside this listener.
      showStatus(TestingInProcess)
      showStatus(test())
    }
  }

  /**
   * The button and the result sit left-aligned, 8 px apart, with no vertical gap.
   */
  private val mainComponent = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
    add(button)
    add(resultLabel)
  }

  init {
    // Before any test has run, the label shows the empty status.
    showStatus(EmptyTestConnectionStatus)
  }

  fun getMainComponent(): JComponent = mainComponent

  private fun showStatus(status: TestConnectionStatus) {
    resultLabel.text = status.shortDescription
    resultLabel.icon = status.icon
    resultLabel.foreground = status.color
    // The tooltip carries the details of a failure: the extra description, else the error's message.
    resultLabel.toolTipText = status.additionalErrorDescription ?: status.error?.message
  }
}
