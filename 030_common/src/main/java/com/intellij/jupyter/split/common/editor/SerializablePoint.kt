package com.intellij.jupyter.split.common.editor

import java.awt.Point
import kotlinx.serialization.Serializable

/**
 * A point in a component that can cross the RPC boundary; it is a [Point] itself, so the receiving
 * side uses it where a point is expected.
 */
@Serializable
class SerializablePoint(private val px: Int, private val py: Int) : Point() {
  constructor(point: Point) : this(point.x, point.y)

  /**
   * px and py are what gets serialized; init copies them into Point's x and y.
   */
  init {
    setLocation(px, py)
  }
}
