/*
 * Lookup item for one magic command name. The name is both the inserted and the matched text, and
 * rendering adds a localized type label.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.jupyter.core.jupyter.JupyterBundle

internal class JupyterMagicLookupElement(private val magicName: String) : LookupElement() {
    override fun getLookupString(): String {
        return magicName
    }

    override fun renderElement(presentation: LookupElementPresentation) {
        super.renderElement(presentation)
        presentation.typeText = TYPE_TEXT
    }

    companion object {
        /**
         * Resolved once for the companion and shared by every item.
         */
        private val TYPE_TEXT = JupyterBundle.message("Jupyter.magic.commands")
    }
}
