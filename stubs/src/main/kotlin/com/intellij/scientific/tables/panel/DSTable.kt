// Stand-in for the host tables plug-in's table component: the table shown for data and the retriever of its data.
package com.intellij.scientific.tables.panel

import com.intellij.scientific.tables.api.DSTableDataRetriever

open class DSTable(val tableDataRetrieverFromDataSource: DSTableDataRetriever?)
