// Stand-in for the host's execution progress of a notebook cell.
package com.intellij.notebooks.visualization.ui

enum class ProgressStatus { NOT_STARTED, QUEUED, RUNNING, CANCELLED, STOPPED_OK, STOPPED_ERROR }
