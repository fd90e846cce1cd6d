package json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Moshi adapters for Kotlin classes, by reflection. */
class AdapterFactory : JsonAdapter.Factory by KotlinJsonAdapterFactory()
