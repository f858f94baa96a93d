// Stand-in for the host tables plug-in's data key of the table an action is invoked on.
package com.intellij.scientific.tables.panel

import com.intellij.openapi.actionSystem.DataKey

val DS_TABLE_DATA_KEY: DataKey<DSTable> = DataKey.create("DSTable")
