/*
 * Builds a SharedNotificationPayloadGeneratedImpl for each eid and initialized flag, passing
 * itself in as the factory.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class SharedNotificationPayloadGeneratedSchema : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return SharedNotificationPayloadGeneratedImpl(eid, initialized, this)
  }
}
