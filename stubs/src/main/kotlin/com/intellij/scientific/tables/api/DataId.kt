// Stand-in for the host tables plug-in's serializable id of a table's data.
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DataId(val value: String)
