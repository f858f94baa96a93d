/*
 * Shows a one-off balloon with the given text below a component, colored by the theme's warning or
 * error validator palette.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker

import java.awt.Component
import java.awt.Point

import javax.swing.JLabel
import javax.swing.UIManager

fun showBalloon(component: Component, @NlsContexts.DialogMessage text: String, style: BalloonStyle) {
  val content = JLabel()
  // Each style maps to a border and fill color pair. The when has no else branch, so a new enum
  // constant needs its own branch.
  val (borderColor, fillColor) = when (style) {
    BalloonStyle.ERROR -> JBUI.CurrentTheme.Validator.errorBorderColor() to JBUI.CurrentTheme.Validator.errorBackgroundColor()
    BalloonStyle.WARNING -> JBUI.CurrentTheme.Validator.warningBorderColor() to JBUI.CurrentTheme.Validator.warningBackgroundColor()
  }
  val balloonBuilder = JBPopupFactory.getInstance().createBalloonBuilder(content)
    .setBorderInsets(UIManager.getInsets("Balloon.error.textInsets"))
    .setBorderColor(borderColor)
    .setFillColor(fillColor)
    .setHideOnClickOutside(true)
    .setHideOnFrameResize(false)
  content.text = text
  val balloon = balloonBuilder.createBalloon()
  // The tracker recomputes the anchor whenever the balloon is repositioned, keeping its tip at the
  // bottom centre of the component; for a 200x30 component that is (100, 30).
  balloon.show(object : PositionTracker<Balloon>(component) {
    override fun recalculateLocation(balloon: Balloon): RelativePoint {
      return RelativePoint(component, Point(component.width / 2, component.height))
    }
  }, Balloon.Position.below)
}
