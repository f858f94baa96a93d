/*
 * Accepts a statistics event value for the "table_data_type" rule only when it is the NOT_ANY
 * placeholder or some registered table-data-type provider recognizes it; anything else is
 * rejected.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

internal class TableDataTypeValidationRule : CustomValidationRule() {
  override fun getRuleId(): String = "table_data_type"

  override fun doValidate(data: String, context: EventContext): ValidationResultType {
    return if (TableDataTypeStringValueProvider.isValidType(data)) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
  }
}
