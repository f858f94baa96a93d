/*
 * Shows a short-lived balloon popup with a text label under a component, coloured by the given
 * style. Error and warning use the validator theme colours, while info uses the banner theme
 * colours.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.UIManager

fun showBalloon(
  component: JComponent,
  @NlsContexts.DialogMessage text: String,
  style: BalloonStyle,
) {
  // Each branch yields a border and fill colour pair that is destructured here. The when has no
  // else branch, so a new style will not compile until it gets a branch.
  val (borderColor, fillColor) = when (style) {
    BalloonStyle.ERROR -> { JBUI.CurrentTheme.Validator.errorBorderColor() to JBUI.CurrentTheme.Validator.errorBackgroundColor() }
    BalloonStyle.WARNING -> { JBUI.CurrentTheme.Validator.warningBorderColor() to JBUI.CurrentTheme.Validator.warningBackgroundColor() }
    BalloonStyle.INFO -> { JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR to JBUI.CurrentTheme.Banner.INFO_BACKGROUND }
  }
  // The error text insets are used for every style; the balloon closes on an outside click but
  // stays open when the frame is resized.
  JBPopupFactory.getInstance().createBalloonBuilder(JLabel(text))
    .setBorderInsets(UIManager.getInsets("Balloon.error.textInsets"))
    .setBorderColor(borderColor)
    .setFillColor(fillColor)
    .setHideOnClickOutside(true)
    .setHideOnFrameResize(false)
    .createBalloon()
    .show(RelativePoint.getSouthOf(component), Balloon.Position.below)
}
