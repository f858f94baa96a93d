/*
 * Records usage statistics for the show-as-image feature through the platform's counter event log.
 * Three string fields with fixed allowed values and two rounded integer fields are registered on
 * one group and combined into two events. The two public methods pass their arguments straight to
 * those events' log calls, in the order the fields were registered.
 */
package com.intellij.jupyter.py.showAsImage.common

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.eventLog.events.RoundedIntEventField
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object ShowAsImageCollector : CounterUsagesCollector() {
  /**
   * Both events below are registered on this group, and getGroup hands it to the statistics
   * service.
   */
  private val GROUP = EventLogGroup("jupyter.show.as.image", version = 7)

  /**
   * Lists the places the action can be invoked from; logShowAsImageInvoked fills this field from
   * its first argument.
   */
  private val actionCallPlace: StringEventField = EventFields.String(
    "action_call_place", listOf(
      "JupyterDebugButton",
      "JupyterDebugPopup",
      "JupyterVarsButton",
      "JupyterVarsPopup",
      "PydevConsoleButton",
      "PydevConsolePopup",
      "JupyterOutputButton"
    )
  )

  /**
   * Lists the kinds of object that can be shown as an image; logShowAsImageInvoked fills this
   * field from its second argument.
   */
  private val objectTypeField: StringEventField = EventFields.String(
    "object_type", listOf("NDArray",
                          "EagerTensor",
                          "SparseTensor",
                          "VariableTensor",
                          "TorchTensor",
                          "Figure",
                          "Image",
                          "Other")
  )

  /**
   * Lists the accepted image type names; logOpenedImageInfo fills this field from its type
   * argument.
   */
  private val imageTypeField: StringEventField = EventFields.String(
    "image_type", listOf("TYPE_CUSTOM",
                         "TYPE_INT_RGB",
                         "TYPE_INT_ARGB",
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
                         "UNKNOWN_TYPE")
  )

  /**
   * Rounded integer fields log rounded values, so exact image dimensions are not recorded.
   */
  private val imageWidthField: RoundedIntEventField = EventFields.RoundedInt("width_power")
  private val imageHeightField: RoundedIntEventField = EventFields.RoundedInt("height_power")

  /**
   * The type parameters follow the field order: image type, width, height.
   */
  private val openedImageEvent: EventId3<String?, Int, Int> =
    GROUP.registerEvent("debug.image.view.opened", imageTypeField, imageWidthField, imageHeightField)
  /**
   * Logs the call place first, then the object type.
   */
  private val invokedShowAsImageEvent: EventId2<String?, String?> = GROUP.registerEvent("debug.image.view.show.as.image.triggered", actionCallPlace, objectTypeField)


  override fun getGroup(): EventLogGroup = GROUP

  /**
   * Takes plain strings and passes them to the event unchanged.
   */
  fun logShowAsImageInvoked(actionCallPlace: String, objectType: String) {
    this.invokedShowAsImageEvent.log(actionCallPlace, objectType)
  }

  /**
   * Width and height go through the rounded fields.
   */
  fun logOpenedImageInfo(type: String, width: Int, height: Int) {
    this.openedImageEvent.log(type, width, height)
  }
}
