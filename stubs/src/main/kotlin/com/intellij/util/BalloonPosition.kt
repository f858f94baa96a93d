// Stand-in for the host's choice of where a balloon for an action should point: the context component's top left corner.
package com.intellij.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Point

fun getBestBalloonPosition(dataContext: DataContext): RelativePoint? =
  (dataContext.getData("contextComponent") as? Component)?.let { RelativePoint(it, Point(0, 0)) }
