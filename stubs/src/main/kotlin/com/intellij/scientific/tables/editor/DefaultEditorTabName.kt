// Stand-in for the host tables plug-in's default name of a table's editor tab.
package com.intellij.scientific.tables.editor

const val DEFAULT_EDITOR_TAB_NAME: String = "Table"
