/*
 * Validation helpers for Jupyter settings forms: one attaches a warning outline and balloon to a
 * combo box and re-checks its value, the other builds a range check for numeric text fields. The
 * combo box helper reuses one balloon builder and one label, and keeps the current balloon in a
 * captured variable that both of its listeners share.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.ide.ui.UINumericRange
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.util.ui.JBUI

import java.awt.Point
import java.awt.event.HierarchyEvent

import javax.swing.JLabel
import javax.swing.UIManager

/**
 * Installs a warning-level balloon validator on this combo box.
 */
fun <T> ComboBox<T>.installBalloonValidation(callback: (ComboBox<T>) -> String?) {
  val content = JLabel()
  val balloonBuilder = JBPopupFactory.getInstance().createBalloonBuilder(content)
    .setBorderInsets(UIManager.getInsets("Balloon.error.textInsets"))
    .setBorderColor(JBUI.CurrentTheme.Validator.warningBorderColor())
    .setFillColor(JBUI.CurrentTheme.Validator.warningBackgroundColor())
    .setHideOnClickOutside(true)
    .setHideOnFrameResize(false)
  var balloon: Balloon? = null

  // A null result clears the outline and hides the balloon. Otherwise the shared label's text is
  // replaced and a new balloon is created only when none exists or the last one was disposed, so a
  // balloon that is still open just shows the new text.
  fun doValidate() {
    val validationResult = callback(this)
    if (validationResult == null) {
      putClientProperty("JComponent.outline", null)
      balloon?.hide()
      balloon = null
    }
    else {
      content.text = validationResult
      putClientProperty("JComponent.outline", "warning")
      if (balloon == null || balloon!!.isDisposed) {
        balloon = balloonBuilder.createBalloon()
        balloon!!.show(RelativePoint(this, Point(width / 2, height)), Balloon.Position.below)
      }
    }
  }

  addHierarchyListener {
    // Validation runs each time the box becomes showing. It is deferred with invokeLater in the
    // current modality, so it runs after the current hierarchy event has been handled.
    if ((it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && isShowing) {
      ApplicationManager.getApplication().invokeLater({ doValidate() }, ModalityState.current())
    }
  }
  // Every item selection change re-runs the callback right away.
  addItemListener {
    doValidate()
  }
}

/**
 * Returns a validation callback that ensures the text is within the specified [range].
 *
 * @param fieldName A localized name of the field to be validated to use in a validation message.
 */
fun <T : JBTextField> createNumericRangeValidationCallback(range: UINumericRange, fieldName: String): ValidationInfoBuilder.(T) -> ValidationInfo? = {
  if (!it.isEnabled) {
    // A disabled field is never reported as invalid.
    null
  }
  else {
    val str = it.text.trim()
    // Blank text is accepted; otherwise the trimmed text must parse as an Int. For example, with
    // range 1..10, "12" gives the lte message, "0" the gte message and "abc" the must-be-number
    // message.
    if (str.isEmpty()) {
      null
    }
    else {
      try {
        val value = str.toInt()
        when {
          value < range.min -> ValidationInfo(JupyterBundle.message("jupyter.validation.gte", fieldName, range.min))
          value > range.max -> ValidationInfo(JupyterBundle.message("jupyter.validation.lte", fieldName, range.max))
          else -> null
        }
      }
      catch (nfe: NumberFormatException) {
        ValidationInfo(JupyterBundle.message("jupyter.validation.must.be.number", fieldName))
      }
    }
  }
}
