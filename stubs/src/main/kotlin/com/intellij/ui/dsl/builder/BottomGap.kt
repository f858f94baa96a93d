// Stand-in for the host's UI DSL gap below a row.
package com.intellij.ui.dsl.builder

enum class BottomGap { NONE, SMALL, MEDIUM }
