package com.intellij.jupyter.core.premium

import com.intellij.openapi.editor.Editor

/**
 * Contains information about the context in which the Jupyter feature availability is checked.
 */
class JupyterFeatureAvailabilityContext(val editor: Editor)
