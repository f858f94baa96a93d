package com.intellij.jupyter.core.editor

import com.intellij.openapi.util.Key

/**
 * When true for an element, it means the element comes from the runtime
 */
val RUNTIME_COMPLETION: Key<Boolean> = Key.create("ELEMENT_IS_FROM_RUNTIME")
