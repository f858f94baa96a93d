// Stand-in for the host's UI DSL gap after a cell, in pixels.
package com.intellij.ui.dsl.builder

enum class RightGap(val width: Int) { SMALL(6), COLUMNS(16) }
