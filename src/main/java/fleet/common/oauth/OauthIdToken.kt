package fleet.common.oauth

import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The claims of an OAuth id token; others are ignored.
 */
@Serializable
data class OauthIdToken(
    @SerialName("sub")
    val sub: String,
    @SerialName("email")
    val email: String? = null
)

private val idTokenJson = Json { ignoreUnknownKeys = true }

/**
 * Decodes the claims, the JWT's middle part; the signature is not checked.
 */
fun deserializeOauthIdToken(idToken: String?): OauthIdToken? {
    if (idToken == null) return null
    val claims = Base64.getUrlDecoder().decode(idToken.split('.')[1]).decodeToString()
    return idTokenJson.decodeFromString(OauthIdToken.serializer(), claims)
}
