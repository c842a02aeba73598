/*
 * Typed wrapper around one intent extra name: it stores values as Serializable and reads them back
 * cast to T.
 */
package com.pellera.android.app

import android.content.Intent
import java.io.Serializable

class SerializableIntentExtraKey<T>(val name: String) {
    fun getValue(intent: Intent): T {
        return intent.getSerializableExtra(name) as T
    }

    fun setValue(intent: Intent, value: T) {
        intent.putExtra(name, value as Serializable)
    }
}
