/*
 * Runs device setup and HTTP traffic for the wallet SDK. initLib prepares the native cache, fills
 * it from Realm, then asks the native library to start the device. registerDevice POSTs a DID key
 * request to apiURL()+"/dids" and takes did_key from the reply. It then builds a DID document,
 * PUTs it to /dids/<id>, stores it natively and writes the native cache back to Realm. post and
 * put share call2str, which turns unsuccessful responses into exceptions.
 */
package xyz.alvovik.sdk.wallet

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AlvovikClient {

    companion object {

        private const val LOGTAG = "AlvovikClient"
        private val APP_JSON_MEDIATYPE = "application/json; charset=utf-8".toMediaType()
        private const val HTTP_TIMEOUT_SECONDS = 30

        /**
         * Order matters: the cache is created, then hydrated, then the device is initialized with
         * 0 as isOnline and a 30-second timeout. The native result is returned unchanged.
         */
        internal fun initLib(): Boolean {
            val lib = NativeLib.getInstance()
            lib.initCGoCache()
            Log.d(LOGTAG, "Initializing alvovik virtual-device with lib: " + lib)
            val cache = AlvovikCache.instance
            cache.hydrateCGoCache()
            val init_result = lib.initCGoDevice(0, HTTP_TIMEOUT_SECONDS)
            Log.i(LOGTAG, "Initialization result: " + init_result)
            Log.v(LOGTAG, "lib status: " + lib.debugCGoStatus())
            return init_result
        }

        /**
         * Throws instead of returning, so callers stop before making any further native call.
         */
        internal fun checkLibIsInitialized(){
            val is_initialized = NativeLib.getInstance().isInitialized()
            if(!is_initialized){
                throw Exception("alvovik Wallet library not initialized")
            }
        }

        /**
         * An HTTP failure throws out of post or put, which skips setDidDocument and the write-back
         * to Realm.
         */
        internal fun registerDevice() : Boolean {
            val lib = NativeLib.getInstance()
            Log.d(LOGTAG, "lib: " + lib)
            val base_url = lib.apiURL()

            Log.v(LOGTAG, "lib status: " + lib.debugCGoStatus())

            // send DID request
            val id_document = lib.createDidKeyRequest()
            Log.d(LOGTAG, "new ID document: " + id_document)
            val register_res = post(
                base_url + "/dids",
                id_document
            )
            Log.d(LOGTAG, "IPFS key for DID document: " + register_res)
            // This id is used both inside the DID document and in the PUT URL.
            val canonical_id = lib.extractJSONProperty(register_res, "did_key")
            Log.d(LOGTAG, "Extracted canonical ID (IPFS key): " + canonical_id)

            Log.v(LOGTAG, "lib status: " + lib.debugCGoStatus())

            // create and send DID document
            val did_document = lib.createDidDocument(canonical_id, id_document)
            Log.d(LOGTAG, "did: " + did_document)
            // register DID to backend
            val didURL = base_url + "/dids/" + canonical_id
            put(didURL, did_document)
            Log.d(LOGTAG, "Device registered to alvovik API")
            // cache did internally in the native library
            lib.setDidDocument(did_document)
            Log.d(LOGTAG, "DID saved")

            // The write-back below stores in Realm whatever the native cache now holds, so later
            // starts can hydrate from it.
            Log.v(LOGTAG, "lib status: " + lib.debugCGoStatus())

            // save whatever happened from the CGO-lib layer to Realm
            AlvovikCache.instance.updateFromCGoCache()

            Log.v(LOGTAG, "lib status: " + lib.debugCGoStatus())

            // Returns the native isInitialized flag, not an HTTP result.
            return lib.isInitialized()
        }

        internal fun isOnline(): Boolean {
            // check if the device is online
            Log.d(LOGTAG, "checking network status...")
            // If the check throws, the device is treated as online, so registration is still
            // attempted.
            val res = try {
                NetworkStatus.getInstance().isConnected()
            } catch (e: Exception) {
                Log.w(LOGTAG, "cannot determine network status: " + e)
                true
            }
            Log.d(LOGTAG, "network connection available? " + res)
            return res
        }

        // HTTP methods

        internal fun post(url: String, body: String): String {
            // A new OkHttpClient is built for every request. trimMargin drops blank first and last
            // lines and strips leading whitespace plus a '|' prefix from each line before the body
            // is sent as UTF-8 JSON.
            val client = OkHttpClient.Builder().build()
            val apiRequest = Request.Builder()
                .url(url)
                .post(body.trimMargin().toRequestBody(APP_JSON_MEDIATYPE))
                .build()
            return call2str(client, apiRequest)
        }

        internal fun put(url: String, body: String): String {
            val client = OkHttpClient.Builder().build()
            val apiRequest = Request.Builder()
                .url(url)
                .put(body.trimMargin().toRequestBody(APP_JSON_MEDIATYPE))
                .build()
            return call2str(client, apiRequest)
        }

        /**
         * use closes the response on every path. A non-2xx status throws with the code and the
         * body text when there is one. On success, the body is read as a string, and !! throws if
         * it is null.
         */
        private fun call2str(c: OkHttpClient, r: Request): String {
            c.newCall(r).execute().use { response ->
                Log.d(LOGTAG, "HTTP response: " + response)
                if (!response.isSuccessful) {
                    if (response.body != null) {
                        throw Exception("Status: " + response.code + ", msg: " + response.body!!.string())
                    } else {
                        throw Exception("Status: " + response.code)
                    }
                }
                return response.body!!.string()
            }
        }
    }

}
