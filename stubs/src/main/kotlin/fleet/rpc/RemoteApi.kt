// Stand-in for the host's base of interfaces callable over its remote-procedure-call layer.
package fleet.rpc

interface RemoteApi<Metadata>
