/*
 * Gson TypeToken for a map from string keys to string values.
 */
package com.pellera.android.toolkit

import com.google.gson.reflect.TypeToken

class RemapDataTypeToken: TypeToken<Map<String, String>>()
