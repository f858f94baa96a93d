// Stand-in for the host tables plug-in's expression whose value an output shows: here its source text.
package com.intellij.scientific.tables.api

data class OutputPsiExpression(val text: String)
