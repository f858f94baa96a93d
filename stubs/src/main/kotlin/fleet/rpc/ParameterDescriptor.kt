// Stand-in for the host's description of one parameter of a remote method.
package fleet.rpc

data class ParameterDescriptor(val parameterName: String, val parameterKind: RemoteKind)
