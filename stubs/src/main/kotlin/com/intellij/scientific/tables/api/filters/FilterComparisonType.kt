// Stand-in for the host tables plug-in's kind of comparison a filter makes, by name.
package com.intellij.scientific.tables.api.filters

import kotlinx.serialization.Serializable

@Serializable
data class FilterComparisonType(val name: String)
