/*
 * Turns Jupyter error outputs into ErrorTextOutputComponent instances. createComponent builds a
 * new component and fills it from the key, match decides how an existing component relates to a
 * new key, and updateComponent refills a reused component.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Shows only error text.
 */
internal class JupyterErrorOutputComponentFactory : NotebookOutputComponentFactory<ErrorTextOutputComponent, JupyterErrorOutputDataKey> {
    override val componentClass: Class<ErrorTextOutputComponent> = ErrorTextOutputComponent::class.java

    override val outputDataKeyClass: Class<JupyterErrorOutputDataKey> = JupyterErrorOutputDataKey::class.java

    /**
     * If needsUpdating returns true for the key, the result is COMPATIBLE and the content is
     * replaced via updateComponent; otherwise the result is SAME, meaning the component already
     * matches.
     */
    override fun match(component: ErrorTextOutputComponent, outputDataKey: JupyterErrorOutputDataKey): NotebookOutputComponentFactory.Match {
        return if (component.needsUpdating(outputDataKey))
            NotebookOutputComponentFactory.Match.COMPATIBLE
        else
            NotebookOutputComponentFactory.Match.SAME
    }

    override fun updateComponent(editor: EditorImpl, component: ErrorTextOutputComponent, outputDataKey: JupyterErrorOutputDataKey) {
        component.setContent(outputDataKey)
    }

    override fun createComponent(editor: EditorImpl, outputDataKey: JupyterErrorOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<ErrorTextOutputComponent> {
        val component = ErrorTextOutputComponent(editor)
        component.setContent(outputDataKey)

        // The error output both widens and narrows to follow the editor width.
        val widthStretching = NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE

        // exceptionTypeAndValue is passed as a function reference, so it is read only when
        // invoked. The component is its own disposable, so its lifetime ends with the component.
        return NotebookOutputComponentFactory.CreatedComponent(
            component,
            widthStretching,
            false,
            true,
            outputDataKey::exceptionTypeAndValue,
            disposable = component
        )
    }
}
