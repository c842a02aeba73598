/*
 * Gson TypeToken for deserializing a mutable list of MediaFolder.
 */
package com.pellera.android.toolkit

import com.google.gson.reflect.TypeToken
import com.pellera.android.app.MediaFolder

class FolderListTypeToken: TypeToken<MutableList<MediaFolder>>()
