/*
 * Gson TypeToken for a serialized list of MediaFolder objects.
 */
package com.pellera.android.toolkit

import com.google.gson.reflect.TypeToken
import com.pellera.android.app.MediaFolder

class SerializedFolderListTypeToken: TypeToken<List<MediaFolder>>()
