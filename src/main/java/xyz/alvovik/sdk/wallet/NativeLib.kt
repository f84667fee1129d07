/*
 * JNI binding to the native "wallet" shared library. The companion's init loads the library the
 * first time the companion is touched, so it is loaded before any NativeLib instance exists.
 * getInstance hands out one shared instance whose external methods run in native code. The methods
 * cover DID setup, redeeming, credential checks and QR encoding, plus an indexed cache interface
 * that AlvovikCache reads through the size and item getters.
 */
package xyz.alvovik.sdk.wallet

import android.util.Log

class NativeLib {

    private val LOGTAG = "NativeLib"

    init {
        Log.d(LOGTAG, "Instantiating...")
    }

    companion object {

        private val TAG = "NativeLib[companion]"

        /**
         * Runs once, on first access to the companion. Calling getInstance triggers it, so every
         * external call happens after the library is loaded.
         */
        init {
            Log.d(TAG, "Loading native shared library...")
            System.loadLibrary("wallet")
        }

        private var INSTANCE: NativeLib? = null
        fun getInstance(): NativeLib {
            return INSTANCE ?: synchronized(this) {
                Log.d(TAG, "Instantiating NativeLib...")
                INSTANCE ?: NativeLib().also { INSTANCE = it }
            }
        }
    }


    // CGO interface

    external fun initCGoCache()
    /**
     * isOnline is an Int flag; initLib passes 0.
     */
    external fun initCGoDevice(isOnline: Int, timeout: Int): Boolean

    external fun qrEncodeCredential(payload: String): String
    // did
    external fun createDidKeyRequest(): String
    external fun extractJSONProperty(doc: String, prop: String): String
    external fun createDidDocument(canonicalId: String, idDoc: String): String
    external fun setDidDocument(didDocument: String)
    external fun isInitialized(): Boolean
    external fun isCredentialValid(vc: String) : Boolean
    external fun getFullDID(): String
    // tx redeem
    external fun createRedeemRequestBody(): String
    external fun extractCredentialFromRedeemResponse(res: String): String
    // config
    external fun apiURL(): String

    // cache internals
    external fun addToCGoCache(docId: String, content: String, ts: Long)
    /**
     * The item getters take a zero-based index below this size, and id, content and timestamp are
     * fetched by separate calls for the same index.
     */
    external fun getCGoCacheSize(): Int
    external fun getCGoCacheItemId(idx: Int): String
    external fun getCGoCacheItemContent(idx: Int): String
    external fun getCGoCacheItemTs(idx: Int): Long
    
    external fun debugCGoStatus(): String

}
