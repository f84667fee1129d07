/*
 * Stores a string document in Realm, keyed by its unique id, with a millisecond timestamp that
 * defaults to creation time.
 */
package xyz.alvovik.sdk.wallet

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import java.util.Date

open class AlvovikCachedDocument() : RealmObject {
    @PrimaryKey
    var docId: String = ""
    var content: String = ""
    var timestamp: Long = 0

    constructor(id: String, doc: String, ts: Long) : this() {
        docId = id
        content = doc
        timestamp = ts
    }

    /**
     * Uses Date().time, milliseconds since the epoch, when no timestamp is given.
     */
    constructor(id: String, doc: String) : this(id, doc, Date().time)
}
