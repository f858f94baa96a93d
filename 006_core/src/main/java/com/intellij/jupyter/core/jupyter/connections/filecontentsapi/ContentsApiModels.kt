package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

// Concrete model classes are the ones that are not interfaces
internal fun Class<out ContentsApiModel>.isFinalModel() = !isInterface
