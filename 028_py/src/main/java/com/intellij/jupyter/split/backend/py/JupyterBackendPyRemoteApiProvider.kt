/*
 * Registers the Python-side backend implementations of four remote Jupyter APIs (editor filters,
 * plots, table commands and table data). A call that arrives through the RPC layer under one of
 * these API descriptors is handled by the matching implementation.
 */
package com.intellij.jupyter.split.backend.py

import com.intellij.jupyter.split.backend.py.editor.RemoteJupyterFiltersProviderImpl
import com.intellij.jupyter.split.backend.py.plots.RemoteJupyterPlotsImpl
import com.intellij.jupyter.split.backend.tables.RemoteJupyterTableDataProviderImpl
import com.intellij.jupyter.split.backend.py.tables.RemoteTableCommandExecutorImpl
import com.intellij.jupyter.split.common.RemoteJupyterPlotsApi
import com.intellij.jupyter.split.common.editor.RemoteJupyterFiltersProviderApi
import com.intellij.jupyter.split.common.tables.RemoteJupyterTableDataProviderApi
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorApi
import com.intellij.platform.rpc.backend.RemoteApiProvider

import fleet.rpc.remoteApiDescriptor

class JupyterBackendPyRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<RemoteJupyterFiltersProviderApi>()) { RemoteJupyterFiltersProviderImpl }
    // The plots API is the only one whose lambda constructs a new instance each time it runs. The
    // other three lambdas hand back an object referenced without a constructor call.
    remoteApi(remoteApiDescriptor<RemoteJupyterPlotsApi>()) { RemoteJupyterPlotsImpl() }
    remoteApi(remoteApiDescriptor<RemoteTableCommandExecutorApi>()) { RemoteTableCommandExecutorImpl }
    remoteApi(remoteApiDescriptor<RemoteJupyterTableDataProviderApi>()) { RemoteJupyterTableDataProviderImpl }
  }
}
