/*
 * Helpers over AGP variant types: adding a resource value to a variant, a test fixtures flag
 * usable on any variant builder, and text telling how to upload a file by hand with curl.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.api.variant.HasTestFixturesBuilder
import com.android.build.api.variant.ResValue
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantBuilder
import org.apache.http.entity.ContentType

fun Variant.resValue(type: String, name: String, value: String) {
    resValues.put(makeResValueKey(type, name), ResValue(value))
}

// Only builders of modules that can have test fixtures hold the flag.
var VariantBuilder.enableTestFixtures: Boolean
    get() = (this as? HasTestFixturesBuilder)?.enableTestFixtures ?: false
    set(value) {
        (this as? HasTestFixturesBuilder)?.enableTestFixtures = value
    }

/**
 * contentType is written through toString, with its charset included when one is set.
 */
fun generateReadmeForManualUpload(url: String, file: String, contentType: ContentType): String = """
    |To upload it by hand:
    |curl -X POST -H 'Content-Type: $contentType' --data-binary '@$file' '$url'
    |""".trimMargin()
