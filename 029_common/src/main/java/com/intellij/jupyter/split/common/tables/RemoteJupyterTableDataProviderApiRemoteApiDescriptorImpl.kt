/*
 * Routes remote calls for the Jupyter table data provider API to a local implementation and
 * describes that API's wire contract. `call` picks a method by its string name and casts each
 * positional argument to the declared type. `getSignature` gives the parameter names and the
 * kotlinx serializers used to encode arguments and results. The argument order in `call` must
 * match the parameter order in `getSignature`. Both throw on an unknown method name, so the method
 * names in the two `when` blocks must be kept in step.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.api.filters.FilterExpression
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.rpc.core.ThrowingSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.Continuation

/**
 * Stateless singleton, so one instance serves every receiver and proxy.
 */
internal object RemoteJupyterTableDataProviderApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteJupyterTableDataProviderApi> {
  /**
   * Used as the prefix of the error raised for unknown method names.
   */
  override val apiFqn: String
    get() = "com.intellij.jupyter.split.common.tables.RemoteJupyterTableDataProviderApi"

  /**
   * The casts trust that `args` arrives in signature order. A wrong non-generic value fails at
   * once with a `ClassCastException`. The `List` casts check only the outer type, so a wrong
   * element type shows up later, when the receiver reads it. Each `run` yields the receiver's
   * result as `Any?`.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun call(receiver: RemoteJupyterTableDataProviderApi, methodName: String, args: Array<Any?>): Any? = when (methodName) {
    "loadDynamicTableData" -> run {
      // Seven positional arguments. The format at index 4 may be null, and start and end are plain
      // ints. For example, `[id, executor, dataId, "df", null, 0, 50]` asks for the range 0 to 50
      // with no format.
      receiver.loadDynamicTableData(
        args[0] as RemoteTableDataProviderId,
        args[1] as RemoteTableCommandExecutorId,
        args[2] as DataId,
        args[3] as String,
        args[4] as String?,
        args[5] as Int,
        args[6] as Int,
      )
    }
    "loadDynamicTableDataFrameInfo" -> run {
      // Both string arguments are non-null: the table variable name and the text table output.
      receiver.loadDynamicTableDataFrameInfo(
        args[0] as RemoteTableDataProviderId,
        args[1] as RemoteTableCommandExecutorId,
        args[2] as String,
        args[3] as String,
      )
    }
    "parseStaticTableToFrameInfo" -> run {
      // Needs only the provider id and the table text, with no command executor.
      receiver.parseStaticTableToFrameInfo(
        args[0] as RemoteTableDataProviderId,
        args[1] as String,
      )
    }
    "getSortingCommand" -> run {
      // The sort keys and the column names arrive as untyped lists and are cast unchecked. The
      // index column width comes last.
      receiver.getSortingCommand(
        args[0] as RemoteTableDataProviderId,
        args[1] as String,
        args[2] as List<RemoteSortKey>,
        args[3] as List<String>,
        args[4] as Int,
      )
    }
    "getTableTableStatisticsData" -> run {
      // Passes the row count as an `Int`. The declared result is a nullable list of column
      // statistics.
      receiver.getTableTableStatisticsData(
        args[0] as RemoteTableDataProviderId,
        args[1] as RemoteTableCommandExecutorId,
        args[2] as String,
        args[3] as Int,
      )
    }
    "parseStaticTableToTableData" -> run {
      // Argument order is the data id, then the table text, which is the reverse of how
      // `getSignature` lists them.
      receiver.parseStaticTableToTableData(
        args[0] as RemoteTableDataProviderId,
        args[1] as DataId,
        args[2] as String,
      )
    }
    "getTableTableVisualizationData" -> run {
      // The column types list may contain null entries, as its nullable element serializer allows.
      receiver.getTableTableVisualizationData(
        args[0] as RemoteTableDataProviderId,
        args[1] as RemoteTableCommandExecutorId,
        args[2] as String,
        args[3] as List<String>,
      )
    }
    "getSupportedFilterComparisonTypes" -> run {
      // Takes only the provider id.
      receiver.getSupportedFilterComparisonTypes(
        args[0] as RemoteTableDataProviderId,
      )
    }
    "getFilteringCommand" -> run {
      // The filter expression may be null, matching its nullable serializer.
      receiver.getFilteringCommand(
        args[0] as RemoteTableDataProviderId,
        args[1] as String,
        args[2] as FilterExpression?,
        args[3] as Int,
      )
    }
    "isFallbackToStaticTableSupported" -> run {
      // Returns a `Boolean` from a call that takes only the provider id.
      receiver.isFallbackToStaticTableSupported(
        args[0] as RemoteTableDataProviderId,
      )
    }
    else -> error("$apiFqn does not have method $methodName")
  }

  /**
   * The three-argument proxy is cast to a two-argument suspend function type. This works because a
   * Kotlin suspend function takes a hidden trailing `Continuation`, so the same callable fits both
   * shapes.
   */
  override fun clientStub(proxy: (methodName: String, args: Array<Any?>, continuation: Continuation<Any?>) -> Any?): RemoteJupyterTableDataProviderApi =
    RemoteJupyterTableDataProviderApiClientStub(proxy as suspend (String, Array<Any?>) -> Any?)

  /**
   * Each `ParameterDescriptor` pairs a parameter name with its serializer, in the same positional
   * order that `call` reads from `args`. A `.nullable` wrapper marks which values may be null on
   * the wire. For `getTableTableVisualizationData`, both the whole result list and each of its
   * entries may be null. The element serializer for `getSupportedFilterComparisonTypes` is a
   * `ThrowingSerializer` that carries the given message.
   */
  override fun getSignature(methodName: String): RpcSignature = when (methodName) {
    "loadDynamicTableData" -> RpcSignature("loadDynamicTableData", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("commandExecutorId", RemoteKind.Data(RemoteTableCommandExecutorId.serializer())),
      ParameterDescriptor("dataId", RemoteKind.Data(DataId.serializer())),
      ParameterDescriptor("tableVariable", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("format", RemoteKind.Data(String.serializer().nullable)),
      ParameterDescriptor("start", RemoteKind.Data(Int.serializer())),
      ParameterDescriptor("end", RemoteKind.Data(Int.serializer())),
    ), returnValueType = RemoteKind.Data(RemoteTableRawData.serializer()))
    "loadDynamicTableDataFrameInfo" -> RpcSignature("loadDynamicTableDataFrameInfo", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("commandExecutorId", RemoteKind.Data(RemoteTableCommandExecutorId.serializer())),
      ParameterDescriptor("tableVariable", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("textTableOutput", RemoteKind.Data(String.serializer())),
    ), returnValueType = RemoteKind.Data(DSDataFrameInfo.serializer()))
    "parseStaticTableToFrameInfo" -> RpcSignature("parseStaticTableToFrameInfo", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("text", RemoteKind.Data(String.serializer())),
    ), returnValueType = RemoteKind.Data(DSDataFrameInfo.serializer()))
    "getSortingCommand" -> RpcSignature("getSortingCommand", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("tableVariable", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("sortKeys", RemoteKind.Data(ListSerializer(RemoteSortKey.serializer()))),
      ParameterDescriptor("columns", RemoteKind.Data(ListSerializer(String.serializer()))),
      ParameterDescriptor("indexColumnWidth", RemoteKind.Data(Int.serializer())),
    ), returnValueType = RemoteKind.Data(String.serializer()))
    "getTableTableStatisticsData" -> RpcSignature("getTableTableStatisticsData", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("commandExecutorId", RemoteKind.Data(RemoteTableCommandExecutorId.serializer())),
      ParameterDescriptor("tableVariable", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("rows", RemoteKind.Data(Int.serializer())),
    ), returnValueType = RemoteKind.Data(ListSerializer(ColumnDescriptionStatistics.serializer()).nullable))
    "parseStaticTableToTableData" -> RpcSignature("parseStaticTableToTableData", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("dataId", RemoteKind.Data(DataId.serializer())),
      ParameterDescriptor("table", RemoteKind.Data(String.serializer())),
    ), returnValueType = RemoteKind.Data(RemoteTableRawData.serializer()))
    "getTableTableVisualizationData" -> RpcSignature("getTableTableVisualizationData", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("commandExecutorId", RemoteKind.Data(RemoteTableCommandExecutorId.serializer())),
      ParameterDescriptor("tableVariable", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("columnTypes", RemoteKind.Data(ListSerializer(String.serializer().nullable))),
    ), returnValueType = RemoteKind.Data(ListSerializer(ColumnVisualizationData.serializer().nullable).nullable))
    "getSupportedFilterComparisonTypes" -> RpcSignature("getSupportedFilterComparisonTypes", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
    ), returnValueType = RemoteKind.Data(ListSerializer(ThrowingSerializer<Any?>("ThrowingSerializer was used for serialization/deserialization. This could happen if there is a @Serializable class with non-serializable type argument in rpc interface.\nAdditional info:\ncom.intellij.jupyter.split.common.tables.RemoteJupyterTableDataProviderApi/getSupportedFilterComparisonTypes"))))
    "getFilteringCommand" -> RpcSignature("getFilteringCommand", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
      ParameterDescriptor("tableVariable", RemoteKind.Data(String.serializer())),
      ParameterDescriptor("filters", RemoteKind.Data(FilterExpression.serializer().nullable)),
      ParameterDescriptor("tableColumnsNumber", RemoteKind.Data(Int.serializer())),
    ), returnValueType = RemoteKind.Data(String.serializer()))
    "isFallbackToStaticTableSupported" -> RpcSignature("isFallbackToStaticTableSupported", arrayOf(
      ParameterDescriptor("id", RemoteKind.Data(RemoteTableDataProviderId.serializer())),
    ), returnValueType = RemoteKind.Data(Boolean.serializer()))
    else -> error("$apiFqn does not have method $methodName")
  }
}
