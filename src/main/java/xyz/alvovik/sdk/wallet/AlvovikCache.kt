/*
 * Keeps documents in step between a local Realm database and the native library's in-memory cache.
 * The companion opens one shared Realm, whose schema holds AlvovikCachedDocument, and also holds
 * one shared AlvovikCache. hydrateCGoCache copies every stored row into the native cache.
 * updateFromCGoCache goes the other way: it reads the native cache entry by entry and upserts each
 * entry into Realm. Both directions use the NativeLib singleton, so they work on the same native
 * state.
 */
package xyz.alvovik.sdk.wallet

import android.util.Log
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.ext.query

class AlvovikCache {

    private val LOGTAG = "AlvovikCache"

    companion object {

        private val TAG = "AlvovikCache[companion]"

        private var REALM: Realm? = null
        val realm: Realm
            get() {
                // The null check is repeated inside the lock, so two threads that both pass the
                // first check still open the Realm only once.
                return REALM ?: synchronized(this) {
                    val config = RealmConfiguration.create(schema = setOf(
                        AlvovikCachedDocument::class
                    ))
                    Log.d(TAG, "Instantiating Realm with config... \n" + config)
                    REALM ?: Realm.open(config).also { REALM = it }
                        .also { Log.d(TAG, "new Realm: " + REALM) }
                }
            }

        private var INSTANCE: AlvovikCache? = null
        val instance: AlvovikCache
            get() {
                return INSTANCE ?: synchronized(this) {
                    Log.d(TAG, "Instantiating AlvovikCache...")
                    INSTANCE ?: AlvovikCache().also { INSTANCE = it }
                }
            }
    }

    init {
        Log.i(LOGTAG, "init AlvovikCache")
    }


    /**
     * Expects the native cache to exist already; initLib calls initCGoCache before this. An empty
     * Realm adds nothing.
     */
    internal fun hydrateCGoCache() {
        val lib = NativeLib.getInstance()
        Log.i(LOGTAG, "Hydrating cgo-cache...")
        val realm = AlvovikCache.realm
        Log.d(LOGTAG, "with Realm: " + realm)
        // This count runs its own query, separate from the find below.
        Log.d(LOGTAG, "with " + realm.query<AlvovikCachedDocument>().count().find() + " documents from Realm")
        realm
            .query<AlvovikCachedDocument>()
            .find()
            .forEach() {
                Log.v(LOGTAG, "adding to cgo cache: " + it.docId + " (ts: " + it.timestamp + ")")
                // Each row's id, content and timestamp are passed to the native side unchanged.
                lib.addToCGoCache(it.docId, it.content, it.timestamp)
            }
        Log.d(LOGTAG, "cgo-cache hydrated")
    }

    /**
     * Any exception is logged and swallowed, so one failed write does not stop the loop in
     * updateFromCGoCache.
     */
    private fun upsert(docId: String, document: String, ts: Long) {
        try {
            val cacheDoc = AlvovikCachedDocument(docId, document, ts)
            Log.d(LOGTAG, "Upserting " + docId + " into cache (timestamp =  " + cacheDoc.timestamp + ")")
            AlvovikCache.realm.writeBlocking {
                // UpdatePolicy.ALL updates an object whose primary key already exists instead of
                // throwing, which makes this write an upsert.
                copyToRealm(cacheDoc, UpdatePolicy.ALL)
            }
        } catch (ex: Exception) {
            Log.e(LOGTAG, "Could not UPSERT " + docId + " into cache. Cause: " + ex)
        }
    }

    fun updateFromCGoCache() {
        val lib = NativeLib.getInstance()
        val updateSize = lib.getCGoCacheSize()
        Log.i(LOGTAG, "Updating cgo-cache with documents " + updateSize + " from Realm")
        // The range 1..updateSize is read at index u-1, so a size of 3 visits indices 0, 1 and 2.
        // A size of 0 or less gives an empty range and writes nothing.
        for (u in 1..updateSize) {
            val docId = lib.getCGoCacheItemId(u-1)
            val docContent = lib.getCGoCacheItemContent(u-1)
            val ts = lib.getCGoCacheItemTs(u-1)
            this.upsert(docId, docContent, ts)
        }
        Log.d(LOGTAG, "cgo-cache updated")
    }

}
