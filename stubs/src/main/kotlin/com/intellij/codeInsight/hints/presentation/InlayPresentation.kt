// Stand-in for the host's presentation of an inlay hint: its width and what a click on it does.
package com.intellij.codeInsight.hints.presentation

import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentation {
  val width: Int

  fun mouseClicked(event: MouseEvent?, translated: Point) {}
}
