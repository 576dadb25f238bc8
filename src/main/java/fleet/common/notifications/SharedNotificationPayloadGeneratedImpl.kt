/*
 * Implements the payload interface on the base entity class, keeping a schema reference.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.impl.BaseEntity

public class SharedNotificationPayloadGeneratedImpl(eid: EID, initialized: Boolean, val entitySchema: SharedNotificationPayloadGeneratedSchema) : BaseEntity(eid, SharedNotificationPayload::class, initialized), SharedNotificationPayload {
  
  /**
   * Delegates to the interface default, which returns null.
   */
  override fun detailsForTestFailure(): String? = super<SharedNotificationPayload>.detailsForTestFailure()
}
