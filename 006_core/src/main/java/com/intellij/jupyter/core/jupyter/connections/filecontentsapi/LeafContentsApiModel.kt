package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

/**
 * Groups the non-directory models, FileModel and NotebookModel, under one sealed type.
 */
sealed interface LeafContentsApiModel : ContentsApiModel {
}
