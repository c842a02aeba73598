/*
 * Gson TypeToken for deserializing one TotalChangesInfo object from JSON.
 */
package com.pellera.android.toolkit

import com.google.gson.reflect.TypeToken
import com.pellera.android.app.TotalChangesInfo

class TotalChangesInfoTypeToken: TypeToken<TotalChangesInfo>()
