/*
 * Declares the settings entities of the store, each a data class over its entity id whose
 * companion defines its attributes. A host's top-level settings hold the path of its settings
 * file, and a shared settings file holds its location. A relation entity links one document to one
 * shared settings file through two references, and a parsing error entity refers to the file it
 * belongs to. Each property reads its value through the delegated attribute's getValue.
 */
package fleet.common.settings

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.kernel.DurableEntityType

data class HostIdTopLevelSettings(override val eid: EID) : Entity {
  val topLevelSettingsProtocolPath: ProtocolPath by topLevelSettingsProtocolPathAttr

  companion object : DurableEntityType<HostIdTopLevelSettings>(HostIdTopLevelSettings::class, ::HostIdTopLevelSettings) {
    val topLevelSettingsProtocolPathAttr = requiredValue("topLevelSettingsProtocolPath", ProtocolPath.serializer())
  }
}

data class SharedSettingsFile(override val eid: EID) : Entity {
  companion object : DurableEntityType<SharedSettingsFile>(SharedSettingsFile::class, ::SharedSettingsFile) {
    /**
     * SettingsTest finds a file by this attribute and its location, so a location is expected to
     * single out one file.
     */
    val locationAttr = requiredValue("location", SettingsFileLocation.serializer())
  }
}

data class DocumentSettingsFileRelation(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr

  val settingsFile: SharedSettingsFile by settingsFileAttr

  companion object : DurableEntityType<DocumentSettingsFileRelation>(DocumentSettingsFileRelation::class, ::DocumentSettingsFileRelation) {
    val documentAttr = requiredRef<DocumentEntity>("document")
    /**
     * Both references are required, so a relation always names a document and a file.
     */
    val settingsFileAttr = requiredRef<SharedSettingsFile>("settingsFile")
  }
}

data class SettingsFileParsingErrorEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<SettingsFileParsingErrorEntity>(SettingsFileParsingErrorEntity::class, ::SettingsFileParsingErrorEntity) {
    /**
     * SettingsTest expects parsingErrorEntity to give null for a file until an error entity refers
     * to it, and then to give that entity.
     */
    val sharedSettingsFileAttr = requiredRef<SharedSettingsFile>("sharedSettingsFile")
  }
}
