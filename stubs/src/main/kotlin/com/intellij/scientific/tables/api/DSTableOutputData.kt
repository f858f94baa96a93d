// Stand-in for the host tables plug-in's table shown from an output: its names, data text and kind.
package com.intellij.scientific.tables.api

data class DSTableOutputData(val contentName: String?, val outputName: String, val data: String, val dataType: DSTableDataType)
