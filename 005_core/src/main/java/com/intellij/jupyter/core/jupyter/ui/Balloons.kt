/*
 * Shows a short message in a balloon popup just below a component, colored by severity. The style
 * picks the theme colors, a builder is set up around an empty label, the text is filled in, and
 * then the balloon is created and shown.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.UIManager

fun showBalloon(component: Component, @NlsContexts.DialogMessage text: String, style: BalloonStyle) {
  val content = JLabel()

  // ERROR and WARNING use the validator colors, while INFO uses the banner colors.
  val (borderColor, fillColor) = when (style) {
    BalloonStyle.ERROR -> JBUI.CurrentTheme.Validator.errorBorderColor() to JBUI.CurrentTheme.Validator.errorBackgroundColor()
    BalloonStyle.WARNING -> JBUI.CurrentTheme.Validator.warningBorderColor() to JBUI.CurrentTheme.Validator.warningBackgroundColor()
    BalloonStyle.INFO -> JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR to JBUI.CurrentTheme.Banner.INFO_BACKGROUND
  }
  // The balloon closes on a click outside it but stays open when the frame is resized.
  val builder = JBPopupFactory.getInstance().createBalloonBuilder(content)
    .setBorderInsets(UIManager.getInsets("Balloon.error.textInsets"))
    .setBorderColor(borderColor)
    .setFillColor(fillColor)
    .setHideOnClickOutside(true)
    .setHideOnFrameResize(false)

  content.text = text

  val balloon = builder.createBalloon()

  // The component must be a JComponent, or the cast throws.
  balloon.show(RelativePoint.getSouthOf(component as JComponent), Balloon.Position.below)
}
