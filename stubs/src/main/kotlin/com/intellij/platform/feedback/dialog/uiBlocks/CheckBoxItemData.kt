// Stand-in for the host's check box of a feedback dialog: its label and its key in the report.
package com.intellij.platform.feedback.dialog.uiBlocks

data class CheckBoxItemData(val label: String, val jsonElementName: String)
