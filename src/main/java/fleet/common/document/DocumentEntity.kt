/*
 * Declares the document entity type, whose durable companion builds an entity from its id.
 */
package fleet.common.document

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType

data class DocumentEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity)
}
