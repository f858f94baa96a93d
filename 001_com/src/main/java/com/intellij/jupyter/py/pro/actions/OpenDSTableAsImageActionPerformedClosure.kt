/*
 * Wraps the show-as-image flow for a table as a suspend function value: it builds the table's
 * debug value, takes its object type, computes and opens the image, then logs the call as coming
 * from the output button.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.py.pro.statistics.ShowAsImageCollector
import com.intellij.jupyter.py.pro.utils.defineObjectType
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.panel.DSTable
import kotlinx.coroutines.CoroutineScope

internal class OpenDSTableAsImageActionPerformedClosure(
  private val table: DSTable,
  private val project: Project,
  private val image: OpenDSTableAsImage
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // With no debug value, nothing is opened and nothing is logged.
    val value = table.createTableDebugValue(project) ?: return
    val objectType = defineObjectType(value)
    image.computeAndOpenImage(value, project)
    ShowAsImageCollector.logShowAsImageInvoked(actionCallPlace = "JupyterOutputButton", objectType = objectType)
  }
}
