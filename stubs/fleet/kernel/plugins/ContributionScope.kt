// Stand-in for the host's plugin contribution scope: a change on the store made on behalf of a contributor.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope

class ContributionScope(val contributorScope: CoroutineScope) : ChangeScope
