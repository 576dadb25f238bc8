package fleet.common.settings

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.util.EnumSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class SettingsKey<T>(
  val key: String,
  defaultValue: Lazy<T>,
  val kSerializer: KSerializer<T>,
  val supportContexts: Boolean,
  val operatingSystems: EnumSet<Os>,
  val locations: EnumSet<SettingsLocation>,
  val configSchemaAnnotation: Annotation? = null,
) {
  val defaultValue: T by defaultValue
}

/**
 * Where a setting may be set: the user's settings file or a workspace's.
 */
enum class SettingsLocation { USER, WORKSPACE }

@Serializable
data class SettingsFileLocation(val path: ProtocolPath)
