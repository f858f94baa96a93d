// Stand-in for the host tables plug-in's raw table data: the columns of cell values of one table.
package com.intellij.scientific.tables.api

class DSTableRawData(val id: DataId, val cols: List<List<Any?>>?)
