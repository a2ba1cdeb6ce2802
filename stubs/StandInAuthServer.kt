// Stands in for: the Lanvira auth API server (sessions, users, email/SMS one-time codes, custom auth,
// SIWE/SIWS, OAuth with its provider, passkeys, MFA and the embedded-wallet API), which cannot be
// reached here. It keeps everything in memory and listens on the loopback address on a free port.
// Passkey and MFA calls are in StandInAuthServerPasskeysMfa.kt.
package io.lanvira.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-memory stand-in of the Lanvira auth API. Every call named in api.md §1 and the Wallet API are
 * served with the bodies given there; answers are computed from the requests and the stored users.
 *
 * Access tokens are JWT-shaped (`header.claims.signature`, HMAC-SHA256 with a key of this server)
 * carrying `sub`, `iat` and `exp`; refresh tokens are opaque and rotate on every `sessions` call.
 * SIWE/SIWS signatures are not checked (the client does not sign; any non-empty string passes),
 * but the message must carry the nonce this server issued and the address it was issued for.
 */
class StandInAuthServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /** Base URL of the API, ending in "/". */
    val baseUrl: String = "http://${server.address.hostString}:${server.address.port}/"

    /** Lifetime of issued access tokens; set it to a negative value to issue already-expired tokens. */
    @Volatile
    var accessTokenTtlSeconds: Long = 3600

    internal val lock = Any()
    internal val users = LinkedHashMap<String, StandInUser>()
    private val refreshTokens = HashMap<String, String>()
    private val jwtKey = randomBytes(32)
    private val pendingCodes = HashMap<String, String>()
    private val outbox = mutableListOf<Pair<String, String>>()
    private val customTokens = HashMap<String, String>()
    private val nonces = HashMap<String, Pair<String, String>>()
    private val oauthByState = HashMap<String, OAuthPending>()
    private val oauthCodes = HashMap<String, Pair<String, JsonObject>>()
    private val oauthIdentities = HashMap<String, JsonObject>()
    private val failures = HashMap<String, ArrayDeque<Int>>()
    private val counts = HashMap<String, Int>()
    private var nextSessionAction: String? = null
    internal val passkeyChallenges = HashMap<String, PasskeyChallenge>()
    internal val passkeyRelyingParties = HashMap<String, String>()
    internal val mfaTokens = HashMap<String, Pair<String, Long>>()

    private class OAuthPending(val provider: String, val redirectTo: String, val challenge: String, val linkUserId: String?)

    private val routes: Map<String, (Call) -> JsonElement> = mapOf(
        "POST passwordless/init" to { c -> sendCode("otp", c.req("email")); success() },
        "POST passwordless/authenticate" to { c ->
            val email = c.req("email")
            checkCode("otp", email, c.req("code"))
            login("email", "address", email) { account("email", "address" to email) }
        },
        "POST passwordless/link" to { c ->
            val user = user(c)
            val email = c.req("email")
            checkCode("otp", email, c.req("code"))
            link(user, "email", "address", email) { account("email", "address" to email) }
        },
        "POST passwordless/update" to { c ->
            update(user(c), "email", "address", c.req("oldAddress"), c.req("newAddress"), c.req("code"))
        },
        "POST passwordless/unlink" to { c -> unlink(user(c), "email", "address", c.req("address")) },
        "POST passwordless_sms/init" to { c -> sendCode("otp", c.req("phoneNumber")); success() },
        "POST passwordless_sms/authenticate" to { c ->
            val phone = c.req("phoneNumber")
            checkCode("otp", phone, c.req("code"))
            login("phone", "phoneNumber", phone) { account("phone", "phoneNumber" to phone) }
        },
        "POST passwordless_sms/link" to { c ->
            val user = user(c)
            val phone = c.req("phoneNumber")
            checkCode("otp", phone, c.req("code"))
            link(user, "phone", "phoneNumber", phone) { account("phone", "phoneNumber" to phone) }
        },
        "POST passwordless_sms/update" to { c ->
            update(user(c), "phone", "phoneNumber", c.req("old_phone_number"), c.req("new_phone_number"), c.req("code"))
        },
        "POST passwordless_sms/unlink" to { c -> unlink(user(c), "phone", "phoneNumber", c.req("phoneNumber")) },
        "POST custom_jwt_account/authenticate" to { c ->
            val subject = customTokens[c.req("token")] ?: throw Fail(401, "invalid_custom_token", "Unknown custom auth token")
            login("custom_auth", "custom_user_id", subject) { account("custom_auth", "custom_user_id" to subject, *verified()) }
        },
        "POST siwe/init" to { c -> walletInit(c, "ethereum") },
        "POST siwe/authenticate" to { c -> walletMessage(c, "ethereum").let { (a, make) -> login("wallet", "address", a, make) } },
        "POST siwe/link" to { c -> val user = user(c); walletMessage(c, "ethereum").let { (a, make) -> link(user, "wallet", "address", a, make) } },
        "POST siwe/unlink" to { c -> unlink(user(c), "wallet", "address", c.req("address")) },
        "POST siws/init" to { c -> walletInit(c, "solana") },
        "POST siws/authenticate" to { c -> walletMessage(c, "solana").let { (a, make) -> login("wallet", "address", a, make) } },
        "POST siws/link" to { c -> val user = user(c); walletMessage(c, "solana").let { (a, make) -> link(user, "wallet", "address", a, make) } },
        "POST siws/unlink" to { c -> unlink(user(c), "wallet", "address", c.req("address")) },
        "POST oauth/init" to ::oauthInit,
        "POST oauth/authenticate" to { c ->
            val (type, identity) = oauthExchange(c, null)
            login(type, "subject", identity.str("subject")!!) { identity }
        },
        "POST oauth/link" to { c ->
            val user = user(c)
            val (type, identity) = oauthExchange(c, user.id)
            link(user, type, "subject", identity.str("subject")!!) { identity }
        },
        "POST oauth/unlink" to { c -> unlink(user(c), "${c.req("provider")}_oauth", "subject", c.req("subject")) },
        "POST sessions" to ::refreshSession,
        "GET users/me" to { c ->
            val user = user(c)
            buildJsonObject { put("user", user.json()); put("identity_token", identityToken(user)) }
        },
        "POST embedded_wallets/create" to ::createEmbeddedWallet,
        "POST embedded_wallets/connect" to { c ->
            val user = user(c)
            val addresses = user.embeddedWallets().map { it.str("address")!! }
            user.connectedWallets += addresses
            buildJsonObject { put("addresses", JsonArray(addresses.map(::JsonPrimitive))) }
        },
        "POST embedded_wallets/migration/status" to { c ->
            val ids = user(c).embeddedWallets().filter { it.str("recovery_method") != "lanvira-v2" }.map { it.str("id")!! }
            buildJsonObject { put("wallet_ids", JsonArray(ids.map(::JsonPrimitive))) }
        },
        "POST embedded_wallets/migrate" to { c ->
            val user = user(c)
            val id = c.req("wallet_id")
            val index = user.accounts.indexOfFirst { it in user.embeddedWallets() && it.str("id") == id }
            if (index < 0) throw Fail(404, "wallet_not_found", "No embedded wallet $id")
            user.accounts[index] = user.accounts[index].with("recovery_method" to "lanvira-v2")
            buildJsonObject { put("wallet_id", id); put("recovery_method", "lanvira-v2") }
        },
        "POST embedded_wallets/authorization_key" to { c ->
            val user = user(c)
            val keyPair = user.authorizationKey ?: KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().also { user.authorizationKey = it }
            buildJsonObject { put("private_key", Base64.getEncoder().encodeToString(keyPair.private.encoded)) }
        },
        "POST embedded_wallets/mfa/clear" to { c ->
            val user = user(c)
            if (c.req("user_id") != user.id) throw Fail(400, "invalid_user", "user_id is not the authenticated user")
            user.mfaClears++
            buildJsonObject { put("success", true) }
        },
    ) + passkeyAndMfaRoutes()

    init {
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = server.start()

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- Test-facing controls ----

    /** Last one-time code sent to [destination] (email address or phone number), if any. */
    fun lastCode(destination: String): String? = synchronized(lock) { outbox.lastOrNull { it.first == destination }?.second }

    /** The code an authenticator app shows for [secret] (base32, as `mfa/totp/init` issued it) at [timeMillis]. */
    fun totpCode(secret: String, timeMillis: Long = System.currentTimeMillis()): String = totp(secret, timeMillis)

    /** Issues a custom auth token that `custom_jwt_account/authenticate` accepts for [subject]. */
    fun customToken(subject: String): String = synchronized(lock) {
        b64url(randomBytes(24)).also { customTokens[it] = subject }
    }

    /** Chooses the account signed in at the OAuth [provider] ("google", "twitter" or "discord"). */
    fun setOAuthAccount(provider: String, subject: String, email: String, username: String = email.substringBefore('@')) {
        synchronized(lock) { oauthIdentities[provider] = oauthAccount(provider, subject, email, username) }
    }

    /** The next [times] requests to [path] (e.g. "sessions") answer [status] with an error body. */
    fun failNext(path: String, status: Int, times: Int = 1) {
        synchronized(lock) { repeat(times) { failures.getOrPut(path) { ArrayDeque() }.addLast(status) } }
    }

    /** Number of requests received for [path] (e.g. "sessions"). */
    fun requestCount(path: String): Int = synchronized(lock) { counts[path] ?: 0 }

    /** The next `sessions` answer carries [action] ("set", "ignore" or "clear"; other words are sent as given). */
    fun setNextSessionAction(action: String) {
        synchronized(lock) { nextSessionAction = action }
    }

    /** The user as the API returns it (`id`, `linked_accounts`, `mfa_methods`), or null if unknown. */
    fun user(userId: String): JsonObject? = synchronized(lock) { users[userId]?.json() }

    /** Adds an embedded wallet of the older recovery method "lanvira" to the user; returns its wallet id. */
    fun seedLegacyEmbeddedWallet(userId: String, chainType: String = "ethereum"): String = synchronized(lock) {
        addEmbeddedWallet(users.getValue(userId), chainType, "lanvira").str("id")!!
    }

    /** Public half of the user's wallet authorization key, once `embedded_wallets/authorization_key` made it. */
    fun authorizationPublicKey(userId: String): PublicKey? = synchronized(lock) { users[userId]?.authorizationKey?.public }

    /** How many times `embedded_wallets/mfa/clear` was called for the user. */
    fun mfaClearCount(userId: String): Int = synchronized(lock) { users[userId]?.mfaClears ?: 0 }

    // ---- HTTP plumbing ----

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=').decoded() to it.substringAfter('=').decoded() }
        val text = exchange.requestBody.readBytes().decodeToString()
        var location: String? = null
        val (status, body) = try {
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject
                ?: throw Fail(400, "invalid_request", "Body must be a JSON object")
            val call = Call(exchange.requestHeaders, query, body)
            synchronized(lock) {
                counts[path] = (counts[path] ?: 0) + 1
                failures[path]?.removeFirstOrNull()?.let { throw Fail(it, "stand_in_failure", "Failure requested by the test") }
                val key = "${exchange.requestMethod} $path"
                if (key == "GET oauth/authorize") {
                    location = authorize(call)
                    302 to null
                } else {
                    200 to (routes[key] ?: throw Fail(404, "not_found", "No such call: $key"))(call)
                }
            }
        } catch (f: Fail) {
            f.status to buildJsonObject { put("error", f.message); put("code", f.code) }
        } catch (e: IllegalArgumentException) {
            400 to buildJsonObject { put("error", e.message ?: e.toString()); put("code", "invalid_request") }
        } catch (e: Exception) {
            500 to buildJsonObject { put("error", e.toString()); put("code", "internal_error") }
        }
        exchange.use {
            if (location != null) {
                it.responseHeaders.add("Location", location)
                it.sendResponseHeaders(status, -1)
            } else {
                val bytes = body.toString().encodeToByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)

    private fun String.encoded() = URLEncoder.encode(this, Charsets.UTF_8)

    // ---- Users, tokens and sessions ----

    internal fun now(): Long = System.currentTimeMillis() / 1000

    internal fun verified() = arrayOf("first_verified_at" to now(), "latest_verified_at" to now())

    internal fun newUser(id: String = "user-${UUID.randomUUID()}"): StandInUser = StandInUser(id).also { users[id] = it }

    internal fun owner(type: String, key: String, value: String): StandInUser? =
        users.values.firstOrNull { it.find(type, key, value) != null }

    private fun jwt(claims: JsonObject): String {
        val signed = b64url("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray()) + "." + b64url(claims.toString().encodeToByteArray())
        return signed + "." + b64url(hmac("HmacSHA256", jwtKey, signed.encodeToByteArray()))
    }

    /** Claims of a token this server signed, or null. */
    private fun claims(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || parts[2] != b64url(hmac("HmacSHA256", jwtKey, "${parts[0]}.${parts[1]}".encodeToByteArray()))) return null
        return Json.parseToJsonElement(b64urlDecode(parts[1]).decodeToString()).jsonObject
    }

    private fun identityToken(user: StandInUser) =
        jwt(buildJsonObject { put("sub", user.id); put("iat", now()); put("exp", now() + 36000) })

    /** The user of the bearer access token; 401 when it is missing, unknown or expired. */
    internal fun user(c: Call): StandInUser {
        val token = c.bearer() ?: throw Fail(401, "missing_access_token", "Authorization header required")
        val claims = claims(token) ?: throw Fail(401, "invalid_access_token", "Unknown access token")
        if ((claims["exp"] as JsonPrimitive).longOrNull!! <= now()) throw Fail(401, "expired_access_token", "Access token expired")
        return users[claims.str("sub")] ?: throw Fail(401, "invalid_access_token", "Unknown user")
    }

    /** A session answer; fresh tokens unless [withTokens] is false. */
    internal fun session(user: StandInUser, action: String = "set", withTokens: Boolean = true): JsonObject = buildJsonObject {
        put("user", user.json())
        if (withTokens) {
            val refresh = b64url(randomBytes(32)).also { refreshTokens[it] = user.id }
            put("token", jwt(buildJsonObject { put("sub", user.id); put("exp", now() + accessTokenTtlSeconds); put("iat", now()) }))
            put("refresh_token", refresh)
            put("identity_token", identityToken(user))
        } else {
            put("token", JsonNull)
            put("refresh_token", JsonNull)
            put("identity_token", JsonNull)
        }
        put("session_update_action", action)
    }

    private fun refreshSession(c: Call): JsonElement {
        val refresh = c.req("refresh_token")
        val userId = refreshTokens[refresh] ?: throw Fail(401, "invalid_refresh_token", "Unknown or already used refresh token")
        c.bearer()?.let { if (claims(it)?.str("sub") != userId) throw Fail(401, "invalid_access_token", "Access token does not belong to this session") }
        val action = nextSessionAction ?: "set"
        nextSessionAction = null
        if (action != "ignore") refreshTokens.remove(refresh)
        return session(users.getValue(userId), action, withTokens = action != "ignore" && action != "clear")
    }

    /** Logs in the owner of the account, or a new user holding the account [make] builds. */
    internal fun login(type: String, key: String, value: String, make: () -> JsonObject): JsonElement {
        val user = owner(type, key, value)?.also { it.touch(type, key, value, now()) } ?: newUser().also { it.accounts += make() }
        return session(user)
    }

    internal fun link(user: StandInUser, type: String, key: String, value: String, make: () -> JsonObject): JsonElement {
        if (owner(type, key, value) != null) throw Fail(400, "account_already_linked", "This $type account is already linked")
        user.accounts += make()
        return user.json()
    }

    internal fun unlink(user: StandInUser, type: String, key: String, value: String): JsonElement {
        val account = user.find(type, key, value) ?: throw Fail(400, "account_not_found", "No such $type account on this user")
        user.accounts.remove(account)
        return user.json()
    }

    private fun update(user: StandInUser, type: String, key: String, old: String, new: String, code: String): JsonElement {
        val index = user.accounts.indexOf(user.find(type, key, old) ?: throw Fail(400, "account_not_found", "$old is not on this user"))
        checkCode("otp", new, code)
        if (owner(type, key, new) != null) throw Fail(400, "account_already_linked", "$new is already linked")
        user.accounts[index] = user.accounts[index].with(key to new)
        return user.json()
    }

    // ---- One-time codes ----

    internal fun sendCode(purpose: String, destination: String) {
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        pendingCodes["$purpose:$destination"] = code
        outbox += destination to code
    }

    internal fun checkCode(purpose: String, destination: String, code: String) {
        if (pendingCodes["$purpose:$destination"] != code) throw Fail(400, "invalid_code", "Invalid or expired code")
        pendingCodes.remove("$purpose:$destination")
    }

    private fun success() = buildJsonObject { put("success", true) }

    // ---- SIWE / SIWS ----

    private fun walletInit(c: Call, chain: String): JsonElement {
        val address = c.req("address")
        val nonce = b64url(randomBytes(12))
        nonces[nonce] = chain to address
        return buildJsonObject {
            put("nonce", nonce)
            put("address", address)
            put("expires_at", Instant.ofEpochSecond(now() + 600).toString())
        }
    }

    /** Checks the signed message (address on line 2, `Nonce:` line) and returns the address and its account. */
    private fun walletMessage(c: Call, chain: String): Pair<String, () -> JsonObject> {
        val lines = c.req("message").split("\n")
        // Under EIP-4361 a verifier checks the signature against the address and also checks the
        // domain, URI and any time fields. Here the signature only has to be present and
        // non-empty. Of the message, only the second line and the Nonce and Chain ID lines are
        // read.
        c.req("signature")
        val address = lines.getOrNull(1)?.trim().orEmpty()
        val nonce = lines.firstOrNull { it.startsWith("Nonce: ") }?.removePrefix("Nonce: ")?.trim()
        val issued = nonces[nonce]
        if (issued == null || issued.first != chain || !issued.second.equals(address, ignoreCase = true)) {
            throw Fail(400, "invalid_nonce", "The message does not carry a nonce issued for $address")
        }
        nonces.remove(nonce)
        val chainId = lines.firstOrNull { it.startsWith("Chain ID: ") }?.removePrefix("Chain ID: ")?.trim()
        return address to {
            account(
                "wallet", "address" to address, "chain_type" to chain,
                "chain_id" to chainId?.let { (if (chain == "ethereum") "eip155:" else "solana:") + it },
                "wallet_client_type" to (c.str("walletClientType") ?: "unknown"), "connector_type" to c.str("connectorType"),
                *verified(),
            )
        }
    }

    // ---- OAuth (the provider and its authorize page included) ----

    private fun oauthInit(c: Call): JsonElement {
        val provider = c.req("provider")
        if (provider !in listOf("google", "twitter", "discord")) throw Fail(400, "invalid_provider", "Unknown provider $provider")
        val state = c.req("state_code")
        val linkUserId = c.bearer()?.let { user(c).id }
        oauthByState[state] = OAuthPending(provider, c.req("redirect_to"), c.req("code_challenge"), linkUserId)
        return buildJsonObject { put("url", "${baseUrl}oauth/authorize?state=${state.encoded()}") }
    }

    /** The provider's page: the signed-in provider account consents; answers the redirect URL. */
    private fun authorize(c: Call): String {
        // A real provider's authorize page makes the user sign in and consent. Here no page is
        // shown: the account set with setOAuthAccount is taken at once, or, if none was set, a
        // random one made on first use and then kept for that provider, and the answer is a 302
        // redirect.
        val state = c.query["state"] ?: throw Fail(400, "invalid_request", "Missing state")
        val pending = oauthByState[state] ?: throw Fail(400, "invalid_state", "Unknown OAuth state")
        val identity = oauthIdentities.getOrPut(pending.provider) {
            val n = random.nextInt(1_000_000_000).toString()
            oauthAccount(pending.provider, n, "user$n@example.com", "user$n")
        }.with(*verified())
        val code = b64url(randomBytes(24))
        oauthCodes[code] = state to identity
        val separator = if (pending.redirectTo.contains('?')) "&" else "?"
        return "${pending.redirectTo}${separator}lanvira_oauth_code=${code.encoded()}&lanvira_oauth_state=${state.encoded()}"
    }

    /** Redeems the code with the PKCE verifier (S256); returns the account type and the provider account. */
    private fun oauthExchange(c: Call, linkUserId: String?): Pair<String, JsonObject> {
        val (state, identity) = oauthCodes.remove(c.req("authorization_code")) ?: throw Fail(400, "invalid_authorization_code", "Unknown or used authorization code")
        val pending = oauthByState.remove(state)!!
        if (state != c.req("state_code")) throw Fail(400, "invalid_state", "State does not match the authorization code")
        if (b64url(sha256(c.req("code_verifier").encodeToByteArray())) != pending.challenge) throw Fail(400, "invalid_code_verifier", "PKCE verifier does not match the challenge")
        if (pending.linkUserId != linkUserId) throw Fail(400, "invalid_state", "The OAuth flow was started for another purpose")
        return identity.str("type")!! to identity
    }

    private fun oauthAccount(provider: String, subject: String, email: String, username: String): JsonObject = when (provider) {
        "google" -> account("google_oauth", "subject" to subject, "email" to email, "name" to username)
        "twitter" -> account("twitter_oauth", "subject" to subject, "username" to username, "name" to username, "email" to email)
        "discord" -> account("discord_oauth", "subject" to subject, "username" to username, "email" to email)
        else -> throw IllegalArgumentException("Unknown provider $provider")
    }

    // ---- Embedded wallets ----

    private fun createEmbeddedWallet(c: Call): JsonElement {
        val user = user(c)
        val chain = c.req("chain_type")
        if (chain != "ethereum" && chain != "solana") throw Fail(400, "invalid_chain_type", "Unknown chain type $chain")
        if (c.req("allow_additional") != "true" && user.embeddedWallets().any { it.str("chain_type") == chain }) {
            throw Fail(400, "embedded_wallet_exists", "The user already has an embedded $chain wallet")
        }
        return buildJsonObject { put("address", addEmbeddedWallet(user, chain, "lanvira-v2").str("address")) }
    }

    private fun addEmbeddedWallet(user: StandInUser, chain: String, recoveryMethod: String): JsonObject {
        val address = if (chain == "solana") base58Encode(randomBytes(32)) else "0x" + randomBytes(20).joinToString("") { "%02x".format(it) }
        val index = user.embeddedWallets().count { it.str("chain_type") == chain }
        return account(
            "wallet", "id" to UUID.randomUUID().toString(), "address" to address,
            "chain_id" to if (chain == "solana") "solana:mainnet" else "eip155:1", "chain_type" to chain,
            "wallet_client_type" to "lanvira", "connector_type" to "embedded", "recovery_method" to recoveryMethod,
            "wallet_index" to index, "imported" to false, *verified(),
        ).also { user.accounts += it }
    }
}

/** A request: its headers, query parameters and JSON body. */
internal class Call(private val headers: Headers, val query: Map<String, String>, val body: JsonObject) {
    fun header(name: String): String? = headers.getFirst(name)

    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    fun str(key: String): String? = body.str(key)

    fun req(key: String): String = body.req(key)

    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
}

/** An error answer: [status] with `{"error": message, "code": code}`. */
internal class Fail(val status: Int, val code: String, override val message: String) : Exception(message)

internal class StandInUser(val id: String) {
    val accounts = mutableListOf<JsonObject>()
    val mfaMethods = LinkedHashMap<String, Long>()
    var totpSecret: String? = null
    var pendingTotpSecret: String? = null
    var mfaPhone: String? = null
    var authorizationKey: KeyPair? = null
    val connectedWallets = LinkedHashSet<String>()
    var mfaClears = 0

    fun json(): JsonObject = buildJsonObject {
        put("id", id)
        put("linked_accounts", JsonArray(accounts.toList()))
        put("mfa_methods", JsonArray(mfaMethods.map { (type, at) -> buildJsonObject { put("type", type); put("verified_at", at) } }))
    }

    /** Account of [type] whose [key] is [value] (addresses compared ignoring case). */
    fun find(type: String, key: String, value: String): JsonObject? =
        accounts.firstOrNull { it.str("type") == type && it.str(key).equals(value, ignoreCase = key == "address") }

    fun touch(type: String, key: String, value: String, now: Long) {
        val account = find(type, key, value) ?: return
        if ("latest_verified_at" in account) accounts[accounts.indexOf(account)] = account.with("latest_verified_at" to now)
    }

    fun embeddedWallets(): List<JsonObject> =
        accounts.filter { it.str("type") == "wallet" && it.str("wallet_client_type") == "lanvira" && it.str("connector_type") == "embedded" }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** A required non-empty string field; 400 otherwise. */
internal fun JsonObject.req(key: String): String = str(key)?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "invalid_request", "Missing $key")

internal fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: throw Fail(400, "invalid_request", "Missing $key")

private fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    else -> throw IllegalArgumentException("Not a JSON value: $this")
}

/** This object with the fields replaced or added; null values are dropped. */
internal fun JsonObject.with(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(this + fields.filter { it.second != null }.map { it.first to it.second.toJson() })

/** A linked account of [type]; null fields are left out. */
internal fun account(type: String, vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(mapOf("type" to JsonPrimitive(type))).with(*fields)
