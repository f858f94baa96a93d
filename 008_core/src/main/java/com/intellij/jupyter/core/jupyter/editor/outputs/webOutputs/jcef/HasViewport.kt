/*
 * Declares two-way point conversion between a component's coordinates and its viewport's.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import java.awt.Point

interface HasViewport {
    fun convertComponentPointToViewport(point: Point): Point
    fun convertViewportPointToComponent(point: Point): Point
}
