// Stand-in for the host's factory of event fields.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

object EventFields {
  /**
   * allowedValues, and the rule on the next line, are dropped; the host checks logged values
   * against them.
   */
  @JvmStatic fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name)
  @JvmStatic fun StringValidatedByCustomRule(name: String, rule: Class<out CustomValidationRule>): StringEventField = StringEventField(name)
  @JvmStatic fun Int(name: String): IntEventField = IntEventField(name)
  /**
   * Values are logged unrounded; the host rounds them.
   */
  @JvmStatic fun RoundedInt(name: String): RoundedIntEventField = RoundedIntEventField(name)
  @JvmStatic fun Long(name: String, description: String? = null): LongEventField = LongEventField(name)
  @JvmStatic fun RoundedLong(name: String): RoundedLongEventField = RoundedLongEventField(name)
  @JvmStatic fun Boolean(name: String, description: String? = null): BooleanEventField = BooleanEventField(name)
  @JvmStatic fun Class(name: String, description: String? = null): ClassEventField = ClassEventField(name)
  @JvmStatic fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EnumEventField<T> = EnumEventField(name, enumClass)
  inline fun <reified T : Enum<*>> Enum(name: String): EnumEventField<T> = EnumEventField(name, T::class.java)

  @JvmField val Version: PrimitiveEventField<String> = PrimitiveEventField("version")
  @JvmField val VersionByObject: PrimitiveEventField<Any?> = PrimitiveEventField("version")
  @JvmField val FileType: PrimitiveEventField<FileType?> = PrimitiveEventField("file_type")
  @JvmField val Language: PrimitiveEventField<Language?> = PrimitiveEventField("lang")
  @JvmField val DurationMs: LongEventField = LongEventField("duration_ms")
}
