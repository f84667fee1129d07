package xyz.alvovik.sdk.wallet

import android.util.Log

class AlvovikWallet {

    companion object {

        private const val LOGTAG = "AlvovikWalletSDK"

        /**
         * Returns false when offline, with nothing registered, so it can be called again once a
         * connection exists. HTTP errors during registration throw instead of returning false.
         */
        fun initializeDevice(): Boolean {
            // 1. if already initialized, simply return an init success message
            if (AlvovikClient.initLib()) {
                return true
            }
            // 2. bail out if there is no network connection
            val has_connection = AlvovikClient.isOnline()
            if (!has_connection) {
                return false
            }
            // 3. send DID request with DID document, cache result in Realm to speed up future restarts
            return AlvovikClient.registerDevice()
        }

        // n.b. this function makes ONLY one call to the redeem URL given by the alvovik app/SDK user
        fun redeem(url: String): String {
            // Only the empty string is rejected. A blank or malformed URL reaches the HTTP call.
            if (url == "") {
                throw IllegalArgumentException("Empty or null redeem URL")
            }
            Log.d(LOGTAG, "Redeeming: \n" + url)
            // generate request body to redeem code
            AlvovikClient.checkLibIsInitialized()
            val lib = NativeLib.getInstance()
            val req = lib.createRedeemRequestBody()
            // redeem code
            val res = AlvovikClient.post(url, req)
            // extract the credential from the response
            return lib.extractCredentialFromRedeemResponse(res)
        }

        fun qrEncodeAlvovikCredential(credential: String): String {
            // this expects a Alvovik-issued Verifiable Credential (VC). If this method is called with other material, the SDK throws an error.
            Log.d(LOGTAG, "QR-Encoding: \n" + credential)
            // Throws a plain Exception if the native library is not initialised. It runs before
            // validation, which needs the device's DID.
            AlvovikClient.checkLibIsInitialized()
            val lib = NativeLib.getInstance()
            // check that the VC is valid for this device
            val is_valid = lib.isCredentialValid(credential)
            if (!is_valid) {
                // this may happen if the payload is a VC not issued for the receiving device (DID), not valid, or not issued by Alvovik
                throw IllegalArgumentException("either not issued for this device, invalid, or not issued by alvovik")
            }
            return lib.qrEncodeCredential(credential)
        }
    }

}
