package query

import android.net.Uri

/** One group of "my works": the media of [contentUri] matching [selection], titled [titleRes]. */
class QueryObject(val contentUri: Uri, val selection: String?, val titleRes: Int)
