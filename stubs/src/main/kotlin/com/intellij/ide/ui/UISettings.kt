// Stand-in for the host's appearance settings: the UI font and whether it overrides the look and feel's font.
package com.intellij.ide.ui

import javax.swing.UIManager

class UISettings {
  var overrideLafFonts: Boolean = false
  var fontFace: String? = null
  var fontSize2D: Float = defFontSize
  val fontSize: Int get() = fontSize2D.toInt()
  var hideToolStripes: Boolean = false
  var showNewMainToolbar: Boolean = true

  /** Tells the application's listeners that the settings changed. */
  fun fireUISettingsChanged() {
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(this)
  }

  companion object {
    private val instance0 = UISettings()

    /** The look and feel's label font size, the size the UI uses when the font is not overridden. */
    val defFontSize: Float get() = UIManager.getFont("Label.font")?.size2D ?: 13f

    @get:JvmName("instanceProperty") val instance: UISettings get() = instance0
    @JvmStatic fun getInstance(): UISettings = instance0
  }
}
