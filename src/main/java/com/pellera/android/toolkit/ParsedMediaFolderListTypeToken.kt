/*
 * Gson TypeToken for reading a parsed list of MediaFolder.
 */
package com.pellera.android.toolkit

import com.google.gson.reflect.TypeToken
import com.pellera.android.app.MediaFolder

class ParsedMediaFolderListTypeToken: TypeToken<List<MediaFolder>>()
