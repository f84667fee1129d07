// Stand-in for the alvovik API, which can't be had here: an in-process server on the port of
// ALVOVIK_API_URL for the tests and the example. POST /dids, PUT /dids/{key}, POST /redeem/{code}.
package xyz.alvovik.sdk.wallet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.HexFormat

// Ed25519 comes from the JDK's SunEC: Robolectric puts Conscrypt first.
object AlvovikApiStub {

    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val x509Prefix = HexFormat.of().parseHex("302a300506032b6570032100")

    // The issuer key pair comes from a fixed seed, so its public key can be configured:
    // ALVOVIK_ISSUER_KEY=GX9rI-FshTLGq8g4-s1ep4m-DHaykgM0A5v6iz02jWE
    private val issuer = KeyPairGenerator.getInstance("Ed25519", "SunEC").run {
        initialize(NamedParameterSpec.ED25519, object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) = bytes.fill(42)
        })
        generateKeyPair()
    }

    private val publicKeys = HashMap<String, String>()
    private val didDocuments = HashMap<String, String>()
    private val redeemed = HashSet<String>()
    @Volatile var requests = 0 // counted on the server thread, read by the tests
        private set

    init {
        HttpServer.create(InetSocketAddress("127.0.0.1", URI(System.getenv("ALVOVIK_API_URL")).port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun start() = this

    private fun prop(json: String, name: String) =
        Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1) ?: ""

    private fun handle(exchange: HttpExchange) {
        requests++
        val body = exchange.requestBody.readBytes().decodeToString()
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val key = route.substringAfterLast('/')
        val (status, answer) = when {
            route == "POST /dids" -> {
                val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body.toByteArray()))
                publicKeys[hash] = prop(body, "publicKey")
                200 to """{"did_key":"$hash"}"""
            }
            route.startsWith("PUT /dids/") -> when {
                key !in publicKeys -> 404 to "unknown key"
                prop(body, "id") != "did:alvovik:$key" || prop(body, "publicKey") != publicKeys[key] -> 400 to "mismatch"
                else -> { didDocuments[key] = body; 200 to body }
            }
            route.startsWith("POST /redeem/") -> redeem(key, body)
            else -> 404 to "not found"
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun redeem(code: String, body: String): Pair<Int, String> {
        val did = prop(body, "did")
        val document = didDocuments[did.removePrefix("did:alvovik:")] ?: return 404 to "unregistered DID"
        val key = KeyFactory.getInstance("Ed25519", "SunEC")
            .generatePublic(X509EncodedKeySpec(x509Prefix + Base64.getUrlDecoder().decode(prop(document, "publicKey"))))
        val valid = try {
            Signature.getInstance("Ed25519", "SunEC").run {
                initVerify(key)
                update((did + "|" + prop(body, "ts")).toByteArray())
                verify(Base64.getUrlDecoder().decode(prop(body, "signature")))
            }
        } catch (e: Exception) { false }
        if (!valid) return 401 to "bad signature"
        if (!redeemed.add(code)) return 409 to "code already redeemed"
        val header = b64.encodeToString("""{"alg":"EdDSA","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(("""{"sub":"$did","iat":${System.currentTimeMillis() / 1000},"vc":{"type":["VerifiableCredential"],""" +
            """"credentialSubject":{"id":"$did","code":"$code"}}}""").toByteArray())
        val signature = Signature.getInstance("Ed25519", "SunEC").run {
            initSign(issuer.private)
            update("$header.$payload".toByteArray())
            sign()
        }
        return 200 to """{"credential":"$header.$payload.${b64.encodeToString(signature)}"}"""
    }
}
