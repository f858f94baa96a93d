// Stand-in for the host tables plug-in's check whether a table opens in the full data viewer; the registry key "ds.tables.powerful.table" turns it on.
package com.intellij.scientific.tables.panel.actions

import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.panel.DSTable

fun DSTable.willUsePowerfulTable(): Boolean = tableDataRetrieverFromDataSource != null && Registry.`is`("ds.tables.powerful.table", false)
