// Stand-in for the host's signature of a remote method: its name, parameters and result kind.
package fleet.rpc

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnValueType: RemoteKind)
