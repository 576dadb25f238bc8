/*
 * Wraps settings-key defaults in lazy values, finds the local preferences root and its
 * settings.json path, and publishes that path as a shared database entity. It also links document
 * entities to shared settings-file entities and creates missing settings files on a host
 * filesystem. The path helpers build on one another: the maybe variants return null when the root
 * is unknown, and the plain variants wrap them in requireNotNull. getOrCreateHostSettingsFile
 * waits for a published path before it creates the file.
 */
package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.exists
import fleet.api.ioException
import fleet.api.unwrap
import fleet.common.document.DocumentEntity
import fleet.common.topology.Filesystem
import fleet.dock.connectors.getAppPreferencesPath
import fleet.dock.connectors.getAppUserHomePath
import fleet.kernel.Durable
import fleet.kernel.StorageKey
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import fleet.util.EnumSet
import kotlinx.serialization.KSerializer
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Wraps the already computed default in lazy so it fits the constructor that takes a Lazy default,
 * and passes the annotation through unchanged.
 */
fun <T> SettingsKey(
  key: String,
  defaultValue: T,
  kSerializer: KSerializer<T>,
  supportContexts: Boolean,
  operatingSystems: EnumSet<Os> = EnumSet.all<Os>(),
  locations: EnumSet<SettingsLocation>,
  configSchemaAnnotation: Annotation? = null,
): SettingsKey<T> = SettingsKey(
  key, lazy { defaultValue }, kSerializer, supportContexts, operatingSystems, locations, configSchemaAnnotation
)

/**
 * The schema annotation is built from the runtime class of configSchemaKind, so two kind instances
 * of the same class give the same schema.
 */
fun <T> SettingsKey(
  key: String,
  defaultValue: T,
  kSerializer: KSerializer<T>,
  supportContexts: Boolean,
  operatingSystems: EnumSet<Os> = EnumSet.all<Os>(),
  locations: EnumSet<SettingsLocation>,
  configSchemaKind: ConfigSchemaKind,
): SettingsKey<T> = SettingsKey(
  key,
  lazy { defaultValue },
  kSerializer,
  supportContexts,
  operatingSystems,
  locations,
  ConfigSchema(configSchemaKind::class)
)

/**
 * Covers defaults that are themselves ConfigSchemaKind values, and forwards without any schema
 * argument.
 */
fun <T: ConfigSchemaKind> SettingsKey(
  key: String,
  defaultValue: T,
  kSerializer: KSerializer<T>,
  supportContexts: Boolean,
  operatingSystems: EnumSet<Os> = EnumSet.all<Os>(),
  locations: EnumSet<SettingsLocation>,
) = SettingsKey(
  key,
  lazy { defaultValue },
  kSerializer,
  supportContexts,
  operatingSystems,
  locations
)

suspend fun fleetPreferencesPathRoot(): Path = fleetPreferencesPathRoot(coroutineContext)

/**
 * Uses the app preferences path first, then falls back to ".fleet" under the user home, and gives
 * null only when neither is known.
 */
fun maybeFleetPreferencesPathRoot(coroutineContext: CoroutineContext): Path? =
  getAppPreferencesPath(coroutineContext)
  ?: getAppUserHomePath(coroutineContext)
    ?.resolve(".fleet")

fun fleetPreferencesPathRoot(coroutineContext: CoroutineContext): Path =
  requireNotNull(maybeFleetPreferencesPathRoot(coroutineContext))

suspend fun localTopLevelSettingsFileProtocolPath(): ProtocolPath =
  localTopLevelSettingsFileProtocolPath(coroutineContext)

fun localTopLevelSettingsFileProtocolPath(coroutineContext: CoroutineContext): ProtocolPath =
  requireNotNull(maybeLocalTopLevelSettingsFileProtocolPath(coroutineContext))

fun maybeLocalTopLevelSettingsFileProtocolPath(coroutineContext: CoroutineContext): ProtocolPath? {
  // The path is made absolute so ProtocolPath gets a full path string, and the function returns
  // null early when no root is known.
  val settingsPath = maybeFleetPreferencesPathRoot(coroutineContext)?.resolve("settings.json")?.toAbsolutePath() ?: return null
  return ProtocolPath.of(settingsPath.toString(), Os.local())
}

@Deprecated(message = "has a race condition, cannot be fixed with current signature. should be an fsd property instead")
fun topLevelSettingsFileProtocolPath(hostId: HostId): ProtocolPath? =
  HostIdTopLevelSettings.all().firstOrNull()?.topLevelSettingsProtocolPath

/**
 * Does nothing when no local root can be resolved, so nothing is published in that case.
 */
fun ContributionScope.publishLocalSettingsLocationIfAny() {
  val maybeProtocolPath = maybeLocalTopLevelSettingsFileProtocolPath(contributorScope.coroutineContext)
  if (maybeProtocolPath != null) {
    publishSettingsLocation(maybeProtocolPath)
  }
}

fun ChangeScope.publishSettingsLocation(protocolPath: ProtocolPath) {
  // Each call creates a new shared entity, so calling it twice leaves two entities, and the lookup
  // above takes the first one.
  shared {
    new(HostIdTopLevelSettings) {
      it[HostIdTopLevelSettings.topLevelSettingsProtocolPathAttr] = protocolPath
    }
  }
}

val SharedSettingsFile.parsingErrorEntity: SettingsFileParsingErrorEntity?
  get() = entityOnNonUniqueAttribute(SettingsFileParsingErrorEntity.sharedSettingsFileAttr, this)

/**
 * When the document is already linked, the linked file only gets its location overwritten and
 * storageKey is ignored. Otherwise a file with the same location is reused, or a new one is
 * created, and new entities are placed in the document's part.
 */
fun ChangeScope.getOrCreateSharedSettingsFile(
  location: SettingsFileLocation,
  document: DocumentEntity,
  storageKey: StorageKey? = null,
): SharedSettingsFile = withPartOf(document) {
  val existing = entityOnNonUniqueAttribute(DocumentSettingsFileRelation.documentAttr, document)
  if (existing != null) {
    existing.settingsFile[SharedSettingsFile.locationAttr] = location
    existing.settingsFile
  } else {
    val sharedFile = entity(SharedSettingsFile.locationAttr, location) ?: new(SharedSettingsFile) {
      it[SharedSettingsFile.locationAttr] = location
      it[Durable.storageKeyAttr] = storageKey
    }
    // link the document to the settings file unless it is already linked
    if (entityOnNonUniqueAttribute(DocumentSettingsFileRelation.settingsFileAttr, sharedFile) == null) {
      new(DocumentSettingsFileRelation) {
        it[DocumentSettingsFileRelation.documentAttr] = document
        it[DocumentSettingsFileRelation.settingsFileAttr] = sharedFile
      }
    }
    sharedFile
  }
}

/**
 * Null when no relation points at this file.
 */
val SharedSettingsFile.document: DocumentEntity?
  get() = entityOnNonUniqueAttribute(DocumentSettingsFileRelation.settingsFileAttr, this)?.document

@Deprecated(message = "may lead to unexpected results")
suspend fun getOrCreateHostSettingsFile(hostId: HostId): FileAddress? {
  // Suspends until some top-level settings path has been published.
  val protocolPath = waitForNotNull { topLevelSettingsFileProtocolPath(hostId) }
  val settingsFileAddress = FileAddress(hostId, protocolPath)
  getOrCreateSettingsFile(settingsFileAddress)
  return settingsFileAddress
}

suspend fun getOrCreateSettingsFile(settingsFileAddress: FileAddress): FileAddress? {
  val path = settingsFileAddress.path
  val filesystem =
    Filesystem.lookup(settingsFileAddress.hostId) ?: return settingsFileAddress
  if (filesystem.exists(path)) return settingsFileAddress
  else {
    // make sure parent directories exist
    path.copy(components = path.components.dropLast(1)).also {
      filesystem.createDirectoryAll(it).unwrap()
    }

    val result = filesystem.createFile(path).await()
    // FileAlreadyExists is tolerated because the file may appear between the exists check and
    // createFile. Any other error is thrown.
    if (result is RpcResult.Failure) {
      val error = result.error
      if (error !is IOError.FileAlreadyExists) throw ioException(error)
    }
    return settingsFileAddress
  }
}
