/*
 * Reports feature-usage statistics when a table-data file drop creates reading cells. One counter
 * event in the "ds.data.dnd" group carries the drop handler's class, the cell count and the file
 * type. The public method logs that event, and getGroup hands the group to the statistics
 * framework.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.ClassEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.openapi.fileTypes.FileType

object DataDropHandlerCollector: CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Must stay declared above the event registration, which reads it while the object initializes.
   */
  private val GROUP = EventLogGroup("ds.data.dnd", 1)
  private val csvDropHandler: ClassEventField = EventFields.Class("drop_handler")
  private val numberOfCells: IntEventField = EventFields.Int("number_of_cells")
  /**
   * Field order here fixes the argument order of log: class, then cell count, then file type.
   */
  private val csvReadingCellCreated: EventId3<Class<*>?, Int, FileType?> = GROUP.registerEvent("csv.reading.cell.created",
                                                                                                 csvDropHandler,
                                                                                                 numberOfCells, EventFields.FileType)

  fun readingTableDataCellCreated(tableDataFileDropHandler: TableDataFileDropHandler, numberOfCells: Int, fileType: FileType){
    // Logs the handler's runtime class, so each subclass is reported under its own class.
    csvReadingCellCreated.log(tableDataFileDropHandler::class.java, numberOfCells, fileType)
  }
}
