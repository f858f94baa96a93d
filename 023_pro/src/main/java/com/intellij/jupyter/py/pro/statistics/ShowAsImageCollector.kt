/*
 * Records two usage events in the "jupyter.show.as.image" group: one when show-as-image is
 * triggered, carrying the call place and object type, and one when an image view opens, carrying
 * the image type and rounded dimensions. Each string field lists its allowed values. The two
 * public log functions pass their arguments positionally, in the same order the fields were
 * registered.
 */
package com.intellij.jupyter.py.pro.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object ShowAsImageCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  /**
   * The second argument is the group version.
   */
  private val GROUP = EventLogGroup("jupyter.show.as.image", 6)

  /**
   * `OpenDSTableAsImage` passes "JupyterOutputButton" here.
   */
  private val actionCallPlace = EventFields.String(
    "action_call_place",
    listOf(
      "JupyterDebugButton",
      "JupyterDebugPopup",
      "JupyterVarsButton",
      "JupyterVarsPopup",
      "PydevConsoleButton",
      "PydevConsolePopup",
      "JupyterOutputButton"
    ),
  )

  private val objectTypeField = EventFields.String(
    "object_type",
    listOf(
      "NDArray",
      "EagerTensor",
      "SparseTensor",
      "VariableTensor",
      "TorchTensor",
      "Figure", "Image", "Other"
    ),
  )

  /**
   * These names match the `BufferedImage` TYPE_* constants, plus "UNKNOWN_TYPE".
   */
  private val imageTypeField = EventFields.String(
    "image_type",
    listOf(
      "TYPE_CUSTOM",
      "TYPE_INT_RGB", "TYPE_INT_ARGB",
      "TYPE_INT_ARGB_PRE",
      "TYPE_INT_BGR",
      "TYPE_3BYTE_BGR",
      "TYPE_4BYTE_ABGR",
      "TYPE_4BYTE_ABGR_PRE",
      "TYPE_USHORT_565_RGB",
      "TYPE_USHORT_555_RGB",
      "TYPE_BYTE_GRAY",
      "TYPE_USHORT_GRAY",
      "TYPE_BYTE_BINARY",
      "TYPE_BYTE_INDEXED",
      "UNKNOWN_TYPE",
    ),
  )

  /**
   * `RoundedInt` rounds the value before logging, so exact pixel sizes are not recorded.
   */
  private val imageWidthField = EventFields.RoundedInt("width_power")
  private val imageHeightField = EventFields.RoundedInt("height_power")

  private val openedImageEvent =
    GROUP.registerEvent(
      "debug.image.view.opened",
      imageTypeField,
      imageWidthField,
      imageHeightField,
    )

  private val invokedShowAsImageEvent =
    GROUP.registerEvent(
      "debug.image.view.show.as.image.triggered",
      actionCallPlace,
      objectTypeField,
    )

  /**
   * The arguments map to `actionCallPlace` and then `objectTypeField`, as registered.
   */
  fun logShowAsImageInvoked(actionCallPlace: String, objectType: String) {
    invokedShowAsImageEvent.log(actionCallPlace, objectType)
  }

  /**
   * `type` should be one of the `imageTypeField` values, and `width` and `height` are rounded by
   * their fields.
   */
  fun logOpenedImageInfo(type: String, width: Int, height: Int) {
    openedImageEvent.log(type, width, height)
  }
}
