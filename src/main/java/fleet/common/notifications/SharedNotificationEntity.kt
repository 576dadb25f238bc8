/*
 * Defines a durable entity pairing a required timestamp with a required notification payload
 * reference, both read through delegates to companion-declared attributes.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class SharedNotificationEntity(override val eid: EID) : Entity {
  val payload: SharedNotificationPayload by PayloadAttr

  val time: Long by TimeAttr

  companion object : DurableEntityType<SharedNotificationEntity>(SharedNotificationEntity::class, ::SharedNotificationEntity) {
    internal val TimeAttr = requiredValue("time", Long.serializer())
    /**
     * Cascade flags in both directions link the payload's deletion with this entity's.
     */
    internal val PayloadAttr = requiredRef<SharedNotificationPayload>("payload", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
  }
}
