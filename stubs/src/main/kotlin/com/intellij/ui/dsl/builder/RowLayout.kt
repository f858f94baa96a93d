// Stand-in for the host's UI DSL row layout: how a row's cells line up with other rows.
package com.intellij.ui.dsl.builder

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }
