/*
 * Describes one kind of Jupyter cell as a registered extension: each provider ties a
 * JupyterCellType to a language, icon, header text, display label and the editor actions it
 * allows. The companion lookups scan the registered extensions in order and return the first
 * match. Type and name lookups fall back to a new undefined provider, while header lookup returns
 * null. The defaults describe a plain-text, no-code cell that allows only conversion and clears
 * outputs.
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.ui.EmptyIcon
import java.util.Locale
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.types.UndefinedJupyterCellTypeProvider

interface JupyterCellTypeProvider {

    companion object {
        val EP_NAME: ExtensionPointName<JupyterCellTypeProvider> = ExtensionPointName
                .create("org.jetbrains.plugins.notebooks.psi.jupyterCellTypeProvider")

        fun allProviders(): List<JupyterCellTypeProvider> = EP_NAME.extensionList

        fun providerByType(type: JupyterCellType) = allProviders().firstOrNull { it.jupyterCellType == type } ?: UndefinedJupyterCellTypeProvider()
        /**
         * The name is upper-cased with the root locale before comparing, so "markdown" matches
         * MARKDOWN, while a null name matches nothing and yields the undefined provider.
         */
        fun providerByName(typeName: String?) = allProviders().firstOrNull { it.jupyterCellType.name == typeName?.uppercase(Locale.ROOT) } ?: UndefinedJupyterCellTypeProvider()
        fun providerByHeader(header: String) = allProviders().firstOrNull { it.cellHeader == header }
    }

    val jupyterCellType: JupyterCellType

    val cellType: CellType
        get() = CellType.CODE

    fun getLanguage(default: Language): Language = PlainTextLanguage.INSTANCE
    fun getCellTypeIcon(): Icon = EmptyIcon.create(16, 16)
    val cellHeader: String?
    fun getCellSuffix(): String = " ${cellHeader}"

    @get:NlsSafe
    val presentationText: String

    fun needToClearOutputs(): Boolean = true

    fun isSplitActionSupported(): Boolean = false
    fun isMergeActionSupported(): Boolean = false
    fun isDebugActionSupported(): Boolean = false
    fun isMLActionSupported(): Boolean = false
    fun isConvertActionSupported(): Boolean = true
    fun isNoCode(): Boolean = true
}
