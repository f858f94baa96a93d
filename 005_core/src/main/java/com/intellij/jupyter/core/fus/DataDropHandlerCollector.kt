/*
 * Counter collector for usage statistics that logs one event per call to
 * readingTableDataCellCreated, recording which drop handler created cells that read table data
 * from a dropped file, how many cells it made, and the file's type.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.openapi.fileTypes.FileType

internal object DataDropHandlerCollector: CounterUsagesCollector() {
  override fun getGroup() = GROUP

  private val GROUP = EventLogGroup("ds.data.dnd", 1)

  private val csvDropHandler = EventFields.Class("drop_handler") // TableDataFileDropHandler class, or Unit when there is none
  private val numberOfCells = EventFields.Int("number_of_cells")
  /**
   * log must pass its values in the same order these fields are registered: handler class, cell
   * count, file type.
   */
  private val csvReadingCellCreated = GROUP.registerEvent("csv.reading.cell.created", csvDropHandler, numberOfCells, EventFields.FileType)

  fun readingTableDataCellCreated(tableDataFileDropHandler: TableDataFileDropHandler?, numberOfCells: Int, fileType: FileType) {
    val handlerClass = tableDataFileDropHandler?.javaClass ?: Unit::class.java
    csvReadingCellCreated.log(handlerClass, numberOfCells, fileType)
  }
}
