/*
 * Displays a popup rendered offscreen by the browser as an IDE popup over the notebook editor.
 * setPopupRect and updatePopupImage create the popup component lazily. tryShow builds a JBPopup
 * only when an image, a rect and currentComponent are all present, and it reuses that popup on
 * later calls. tryHide cancels the popup and drops both references, so the next rect or image
 * starts a fresh component.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenRaster
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffScreenViewComponent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster.JcefOffscreenPopupComponent
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.AnchoredPoint

import java.awt.Point
import java.awt.Rectangle
import java.nio.ByteBuffer

import javax.swing.SwingUtilities

class NotebookPopupManager(private val raster: JcefOffScreenRaster, var editor: EditorImpl?) {
    private var popupComponent: JcefOffscreenPopupComponent? = null
    private var popup: JBPopup? = null
    var currentComponent: JcefOffScreenViewComponent? = null

    private fun createOrGetPopup(): JcefOffscreenPopupComponent {
        popupComponent?.let { return it }
        val newPopup = JcefOffscreenPopupComponent()
        popupComponent = newPopup
        return newPopup
    }

    fun tryHide() {
        // Clearing runs as a later UI-thread task, so it also discards any component or popup set
        // before the task runs.
        invokeLater {
            popup?.cancel()
            popupComponent = null
            popup = null
        }
    }

    fun setPopupRect(size: Rectangle) {
        createOrGetPopup().popupRect = size
        tryShow()
    }

    fun updatePopupImage(rect: Rectangle, buffer: ByteBuffer) {
        createOrGetPopup().updatePopupImage(rect, buffer)
    }

    fun tryShow() {
        // Once a popup exists, new rect or image data only needs a repaint of the same component.
        if (popup != null) {
            popupComponent?.repaint()
            return
        }

        val currentComponent = currentComponent ?: return

        val popupComponent = popupComponent ?: return
        if (popupComponent.popupImage == null) return

        val popupRect = popupComponent.popupRect ?: return
        // Events from the popup are directed to the view component that owns it.
        popupComponent.eventsTarget = currentComponent

        val popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(popupComponent, popupComponent)
            .createPopup()
        this.popup = popup

        launchEdt {
            // If the editor is gone or disposed by then, the popup is stored but never shown.
            val editor = editor ?: return@launchEdt
            if (editor.isDisposed) return@launchEdt
            val point = Point(currentComponent.x, currentComponent.y)
            val position = SwingUtilities.convertPoint(currentComponent, point, editor.scrollPane.viewport)
            // Offset of the view from the current browser scroll; bounds.y 300 with cefScrollY 100
            // gives 200.
            val currentComponentCEFViewportPosition = currentComponent.viewPort.bounds.y -
                    raster.cefScrollY
            // Placed at popupRect.y plus the component's viewport y minus that offset; for
            // example, 50 + 400 - 200 gives 250 in the editor viewport.
            popup.show(
                AnchoredPoint(
                    AnchoredPoint.Anchor.TOP_LEFT,
                    editor.scrollPane.viewport,
                    Point(
                        popupRect.x,
                        popupRect.y + position.y - currentComponentCEFViewportPosition,
                    )
                )
            )
            // Records the placement offset without the component's viewport position.
            popupComponent.mousePointShift = Point(popupRect.x, popupRect.y - currentComponentCEFViewportPosition)
            popupComponent.requestFocus()
        }
    }
}
