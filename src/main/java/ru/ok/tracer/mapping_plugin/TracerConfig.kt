/*
 * Turns the named tracer blocks of a build script into one settled configuration per variant. A
 * null setting in TracerConfig means it is unset. resolveConfig takes each setting on its own from
 * the first block that sets it and falls back to defaults.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.api.variant.Variant
import org.gradle.api.NamedDomainObjectContainer

open class TracerConfig(val name: String) {
    var disabled: Boolean? = null
    var appToken: String? = null
    var pluginToken: String? = null
    var pluginEndpoint: String? = null
    var uploadMapping: Boolean? = null
    var uploadNativeSymbols: Boolean? = null
    var dontFailOnUploadFailure: Boolean? = null
    var uploadRetryCount: Int? = null
    var environment: String? = null
}

class MergedTracerConfig(
    val isDisabled: Boolean,
    val appToken: String?,
    val pluginToken: String?,
    val pluginEndpoint: String?,
    val uploadMapping: Boolean,
    val uploadNativeSymbols: Boolean,
    val dontFailOnUploadFailure: Boolean,
    val uploadRetryCount: Int,
    val environment: String,
)

// The most specific block wins: the variant's own, then its flavors, its build type, defaultConfig.
fun resolveConfig(variant: Variant, configs: NamedDomainObjectContainer<TracerConfig>): MergedTracerConfig {
    /**
     * For paidRelease with flavor paid, names is paidRelease, paid, release, defaultConfig; a null
     * build type drops out.
     */
    val names = listOf(variant.name) + variant.productFlavors.map { it.second } + listOfNotNull(variant.buildType, "defaultConfig")
    val blocks = names.mapNotNull { configs.findByName(it) }
    /**
     * Each setting is picked separately, so a release block that sets only environment still lets
     * appToken come from defaultConfig. Names without a block were already skipped.
     */
    fun <T> pick(setting: (TracerConfig) -> T?): T? = blocks.firstNotNullOfOrNull(setting)
    return MergedTracerConfig(
        isDisabled = pick { it.disabled } ?: false,
        appToken = pick { it.appToken },
        pluginToken = pick { it.pluginToken },
        pluginEndpoint = pick { it.pluginEndpoint },
        uploadMapping = pick { it.uploadMapping } ?: true,
        uploadNativeSymbols = pick { it.uploadNativeSymbols } ?: false,
        dontFailOnUploadFailure = pick { it.dontFailOnUploadFailure } ?: false,
        uploadRetryCount = pick { it.uploadRetryCount } ?: 3,
        environment = pick { it.environment } ?: "",
    )
}
