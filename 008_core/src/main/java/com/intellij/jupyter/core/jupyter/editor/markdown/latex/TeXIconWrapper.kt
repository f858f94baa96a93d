package com.intellij.jupyter.core.jupyter.editor.markdown.latex

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import org.scilab.forge.jlatexmath.JMathTeXException
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import org.scilab.forge.jlatexmath.TeXIcon
import java.awt.Color
import javax.swing.text.Element

/**
 * Wrapper around a rendered TeXIcon, identified by its index in the holder's icon list
 */
class TeXIconWrapper private constructor(val icon: TeXIcon, private val iconId: Int) {
  companion object {
    const val TAG_NAME = "latex"

    /**
     * Icons created for a holder; an icon's id is its index in this list and is referenced from element attributes
     */
    private val key = Key.create<MutableList<TeXIconWrapper>>("latexDocumentKey")

    /**
     * Attributes
     */
    private const val ICON_ID_FIELD = "iconid"

    /**
     * Create TeXIcon and register it in the holder's icon list
     */
    fun create(tex: String, editor: UserDataHolder, fontSize: Float,
               fontColor: Color): TeXIconWrapper? {
      // The list is created on the first call for a holder and reused afterwards, so ids are
      // unique per holder.
      val icons = (editor.getUserData(key) ?: mutableListOf<TeXIconWrapper>().also {
        editor.putUserData(key, it)
      })

      val icon: TeXIcon = texToIcon(tex, fontSize, fontColor)
                          ?: return null
      // The id is the list size before adding, so it equals the new icon's index: first icon 0,
      // second 1. A parse failure returns earlier and registers nothing.
      return TeXIconWrapper(icon, icons.size).also {
        icons.add(it)
      }
    }

    private fun texToIcon(tex: String, fontSize: Float, fontColor: Color): TeXIcon? {
      return try {
        // Formulas that fail to parse are logged as warnings and yield null rather than throwing.
        TeXFormula(tex).createTeXIcon(TeXConstants.STYLE_DISPLAY, fontSize).also { it.setForeground(fontColor) }
      }
      catch (e: JMathTeXException) {
        logger<TeXIconWrapper>().warn(e)
        null
      }
    }

    /**
     * Get the icon referenced by the element's icon id attribute
     */
    fun getFromUserDataHolder(userDataHolder: UserDataHolder, element: Element): TeXIconWrapper {
      // A missing or non-numeric attribute makes toInt throw; no list for the holder fails on the
      // !! below.
      val iconId = element.attributes.getAttribute(ICON_ID_FIELD)
        .toString().toInt()
      val icons = userDataHolder.getUserData(key)!!
      return icons[iconId]
    }

    /**
     * Make height the same for set of formula
     */
    fun alignToSameHeight(inlineFormulas: Collection<TeXIconWrapper>) {
      // An empty collection returns here and skips the height pass. Depths 2 and 5 become 5 for
      // both.
      inlineFormulas.maxOfOrNull {
        it.icon.box.depth
      }?.let { depth ->
        inlineFormulas.forEach {
          it.icon.box.depth = depth
        }
      } ?: return

      inlineFormulas.maxOfOrNull {
        it.icon.box.height
      }?.let { height ->
        inlineFormulas.forEach {
          it.icon.box.height = height
        }
      }
    }
  }

  /**
   * Uses the same attribute name that getFromUserDataHolder reads.
   */
  override fun toString(): String {
    return "<$TAG_NAME $ICON_ID_FIELD='$iconId'>"
  }
}
