// Stand-in for a host's file service, working on this machine's disk.
package fleet.common.topology

import fleet.api.HostId
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred

object Filesystem {
  private val hosts = mutableSetOf<HostId>()

  fun attach(hostId: HostId) = hosts.add(hostId)

  fun lookup(hostId: HostId): Filesystem? = takeIf { hostId in hosts }

  fun localPath(path: ProtocolPath): Path = Path.of(path.components.joinToString("/"))

  fun createDirectoryAll(path: ProtocolPath) = io { Files.createDirectories(localPath(path)) }

  fun createFile(path: ProtocolPath) = CompletableDeferred(io { Files.createFile(localPath(path)) })

  private fun io(action: () -> Unit): RpcResult<Unit> =
    try {
      RpcResult.Success(action())
    } catch (e: FileAlreadyExistsException) {
      RpcResult.Failure(IOError.FileAlreadyExists)
    } catch (e: IOException) {
      RpcResult.Failure(IOError.Failed(e.toString()))
    }
}
