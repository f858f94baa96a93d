// Stand-in for the host tables plug-in's retriever of a table's data: the expression the table shows and its frame's description.
package com.intellij.scientific.tables.api

interface DSTableDataRetriever {
  val initialTableExpression: String
  val dataFrameInfo: DSDataFrameInfo?
  val isDynamicTable: Boolean
  val tableType: DSTableDataType?
  val panelInfo: DisposableDSPanelInfo
}
