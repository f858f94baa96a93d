// Stand-in for the host's UI DSL alignment: how a cell's component fills its horizontal and vertical space.
package com.intellij.ui.dsl.builder

sealed interface Align {
  companion object {
    val FILL: Align get() = AlignBoth(AlignX.FILL, AlignY.FILL)
  }
}

sealed class AlignX : Align {
  object LEFT : AlignX()
  object CENTER : AlignX()
  object RIGHT : AlignX()
  object FILL : AlignX()
}

sealed class AlignY : Align {
  object TOP : AlignY()
  object CENTER : AlignY()
  object BOTTOM : AlignY()
  object FILL : AlignY()
}

/** Both alignments of a cell. */
class AlignBoth(val alignX: AlignX, val alignY: AlignY) : Align

operator fun AlignX.plus(alignY: AlignY): Align = AlignBoth(this, alignY)
operator fun AlignY.plus(alignX: AlignX): Align = AlignBoth(alignX, this)
