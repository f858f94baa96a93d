/*
 * Records usage-statistics events in the "ds.data.dnd" group (version 1) when cells are created
 * from a dropped table data file. The one event carries the drop handler's class, the number of
 * cells and the file type.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.openapi.fileTypes.FileType

object DataDropHandlerCollector : CounterUsagesCollector() {

  private val GROUP = EventLogGroup("ds.data.dnd", 1)
  private val csvDropHandler = EventFields.Class("drop_handler")
  private val numberOfCells = EventFields.Int("number_of_cells")

  private val csvReadingCellCreated = GROUP.registerEvent("csv.reading.cell.created", csvDropHandler, numberOfCells, EventFields.FileType)

  override fun getGroup(): EventLogGroup = GROUP

  fun readingTableDataCellCreated(tableDataFileDropHandler: TableDataFileDropHandler?, numberOfCells: Int, fileType: FileType) {
    // A null handler is logged as Unit's class, so the class field always gets a value.
    csvReadingCellCreated.log(tableDataFileDropHandler?.javaClass ?: Unit::class.java, numberOfCells, fileType)
  }
}
