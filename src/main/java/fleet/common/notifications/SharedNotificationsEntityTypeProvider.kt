/*
 * Lists SharedNotificationEntity as the only entity type this provider returns from
 * getEntityTypes.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object SharedNotificationsEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(SharedNotificationEntity)
  }
}
