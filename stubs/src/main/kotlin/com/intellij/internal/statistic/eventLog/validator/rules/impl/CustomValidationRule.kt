// Stand-in for the host's custom rule for event values.
package com.intellij.internal.statistic.eventLog.validator.rules.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext

abstract class CustomValidationRule {
  abstract fun getRuleId(): String
  abstract fun doValidate(data: String, context: EventContext): ValidationResultType
}
