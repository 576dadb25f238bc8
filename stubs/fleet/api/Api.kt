// Stand-in for the host's API types: hosts, operating systems, protocol paths, file addresses and IO results.
package fleet.api

import fleet.common.topology.Filesystem
import java.io.IOException
import java.nio.file.Files
import kotlinx.serialization.Serializable

data class HostId(val id: String)

enum class Os {
  Windows, MacOs, Linux;

  companion object {
    fun local() = System.getProperty("os.name").let { if (it.startsWith("Windows")) Windows else if (it.startsWith("Mac")) MacOs else Linux }
  }
}

@Serializable
data class ProtocolPath(val components: List<String>) {
  companion object {
    fun of(path: String, os: Os) = ProtocolPath(if (os == Os.Windows) path.split('\\', '/') else path.split('/'))
  }
}

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

sealed class IOError {
  object FileAlreadyExists : IOError()
  data class Failed(val message: String?) : IOError()
}

sealed class RpcResult<out T> {
  data class Success<T>(val value: T) : RpcResult<T>()
  data class Failure(val error: IOError) : RpcResult<Nothing>()
}

fun ioException(error: IOError) = IOException(error.toString())

fun <T> RpcResult<T>.unwrap(): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> throw ioException(error)
}

suspend fun Filesystem.exists(path: ProtocolPath): Boolean = Files.exists(Filesystem.localPath(path))
