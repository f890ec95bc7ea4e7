/*
 * Holds the values a variant's generated manifest carries: TracerManifestModel for applications,
 * with applicationId and versionCode, and TracerLiteManifestModel for libraries. As Serializable
 * data classes they can be task inputs and compare by value.
 */
package ru.ok.tracer.manifest

import java.io.Serializable

abstract class BaseTracerManifestModel : Serializable {
    abstract val isDisabled: Boolean
    abstract val namespace: String
    abstract val appToken: String
    abstract val versionName: String
    abstract val buildUuid: String?
    abstract val environment: String
}

data class TracerManifestModel(
    override val isDisabled: Boolean,
    val applicationId: String,
    override val namespace: String,
    override val appToken: String,
    override val versionName: String,
    val versionCode: Int,
    override val buildUuid: String?,
    override val environment: String,
) : BaseTracerManifestModel()

data class TracerLiteManifestModel(
    override val isDisabled: Boolean,
    override val namespace: String,
    override val appToken: String,
    val version: String,
    override val buildUuid: String?,
    override val environment: String,
) : BaseTracerManifestModel() {
    /**
     * A library's single version answers versionName, so the generators read both models alike.
     */
    override val versionName: String
        get() = version
}
