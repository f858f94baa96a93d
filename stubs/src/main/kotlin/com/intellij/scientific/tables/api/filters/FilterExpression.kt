// Stand-in for the host tables plug-in's filter of a table's rows, as the text of its expression.
package com.intellij.scientific.tables.api.filters

import kotlinx.serialization.Serializable

@Serializable
data class FilterExpression(val text: String)
