/*
 * Registers a "tracer" container of TracerConfig entries and, once an Android application or
 * library plugin is applied, adds compile-only dependencies and wires each variant. For every
 * variant, hookVariant resolves the config, derives a token and an optional build UUID, and builds
 * one lazy manifest model. Both generate tasks and the mapping upload task read that model. It
 * then registers optional tasks that upload the R8 mapping and collect native symbols, and makes
 * the variant's bundle, assemble and package tasks depend on them. The mapping upload builds a
 * gzip multipart form, saves it to disk with a README, then POSTs it with retries. The logger and
 * properties fields are set in apply, so every other member relies on apply having run first.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.LibraryVariant
import com.android.build.api.variant.Variant
import com.android.build.api.variant.impl.ApplicationVariantImpl
import com.android.build.api.variant.impl.LibraryVariantImpl
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit
import org.apache.http.HttpEntity
import org.apache.http.HttpStatus
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.InputStreamBody
import org.apache.http.impl.NoConnectionReuseStrategy
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import ru.ok.tracer.manifest.BaseTracerManifestModel
import ru.ok.tracer.manifest.GenerateTracerManifestResourcesTask
import ru.ok.tracer.manifest.GenerateTracerManifestSourcesTask
import ru.ok.tracer.manifest.TracerLiteManifestModel
import ru.ok.tracer.manifest.TracerManifestModel
import ru.ok.tracer.nativesym.CollectSymbolsTask
import ru.ok.tracer.util.TimeUUIDGenerator
import ru.ok.tracer.util.executeWithRetry
import ru.ok.tracer.util.getGzip

class TracerUploadMappingPlugin : Plugin<Project> {

    /**
     * Set in apply and used by hook, hookVariant and the upload path; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logger: Logger
    /**
     * Loaded once from a classpath resource bundled with the plugin; hook reads the manifest
     * module version from it.
     */
    private lateinit var properties: Properties

    override fun apply(project: Project) {
        // Each named TracerConfig becomes an entry under the "tracer" extension; hookVariant reads
        // them per variant through resolveConfig.
        val tracerConfigs = project.container(TracerConfig::class.java)
        project.extensions.add("tracer", tracerConfigs)

        properties = Properties()
            .apply { TracerUploadMappingPlugin::class.java.classLoader.getResourceAsStream("ru.ok.tracer.plugin.properties").use { load(it) } }
        logger = project.logger
        logger.debug("Apply tracer plugin")

        // withPlugin runs the action as soon as the named plugin is applied, or at once if it
        // already is, so the order of plugins in the build script does not matter.
        project.pluginManager.withPlugin("com.android.application") {
            hook(project, tracerConfigs)
        }

        project.pluginManager.withPlugin("com.android.library") {
            hook(project, tracerConfigs)
        }
    }

    private fun hook(project: Project, configs: NamedDomainObjectContainer<TracerConfig>) {
        // The version comes from the bundled properties, so the added tracer-manifest dependency
        // always matches the plugin build.
        val manifestModuleVersion = properties["ru.ok.tracer.manifest.version"]
        @Suppress("UnstableApiUsage")
        project.dependencies.add("compileOnly", "ru.ok.tracer:tracer-manifest:$manifestModuleVersion")
        project.dependencies.add("compileOnly", "androidx.annotation:annotation:1.3.0")
        logger.debug("added dependency compileOnly(\"ru.ok.tracer:tracer-manifest:{}\")", manifestModuleVersion)

        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // Runs before variants are finalized, turning off test fixtures for every variant of the
        // module.
        androidComponents.beforeVariants { variant ->
            variant.enableTestFixtures = false
        }

        androidComponents.onVariants { variant ->
            hookVariant(project, configs, variant)
        }
    }

    private fun hookVariant(
        project: Project,
        configs: NamedDomainObjectContainer<TracerConfig>,
        variant: Variant
    ) {
        // The merged config for this variant drives every decision below: disabled state, tokens,
        // upload switches and retry count.
        val config = resolveConfig(variant, configs)

        // A disabled variant gets a fixed placeholder so resValue and the manifest always have a
        // value. An enabled variant without appToken fails configuration with
        // IllegalStateException("appToken is null").
        val appToken = if (config.isDisabled) {
            "0000000000000000000000000000000000000000000"
        } else {
            config.appToken
                ?: error("appToken is null")
        }

        // Minification is read from the implementation classes; any other variant type counts as
        // not minified, which later skips the mapping upload.
        val minifyEnabled = when (variant) {
            is ApplicationVariantImpl -> variant.isMinifyEnabled
            is LibraryVariantImpl -> variant.isMinifyEnabled
            else -> false
        }

        // A UUID exists only for enabled, minified variants, and the same value goes into the
        // manifest and the upload form. Example: project ":app", variant "release" gives node
        // ":app:release".
        val buildUuid = when {
            config.isDisabled -> null
            minifyEnabled -> generateMappingUuid("${project.path}:${variant.name}")
            else -> null
        }

        // Only application variants get generated res values; library variants carry the same data
        // solely through the generated manifest files.
        if (variant is ApplicationVariant) {
            variant.resValue("bool", "tracer_is_disabled", config.isDisabled.toString())
            variant.resValue("string", "tracer_app_token", appToken)
            variant.resValue("string", "tracer_mapping_uuid", buildUuid ?: "00000000-0000-0000-0000-000000000000")
            variant.resValue("string", "tracer_environment", config.environment)
        }

        // Both manifest generate tasks are registered before the disabled check, so a disabled
        // variant still gets generated code with isDisabled true.
        val manifest = manifestProvider(project, variant, config.isDisabled, appToken, buildUuid, config.environment)
        createGenerateManifestResourcesTask(project, variant, manifest)
        createGenerateManifestSourcesTask(project, variant, manifest)

        if (config.isDisabled) {
            logger.debug("Tracer disabled for variant(${variant.name})")
            return
        }

        // An unset pluginToken falls back to appToken, which also trips the warning below.
        val pluginEndpoint = config.pluginEndpoint ?: "https://plugin-api.apptracer.ru"
        val pluginToken = config.pluginToken ?: appToken

        if (pluginToken == appToken) {
            logger.warn("Your tracer's pluginToken and appToken for variant ${variant.name} are the same! Please make sure you are using correct values. If they are the same in your settings page then please contact Tracer admins.")
        }

        // Holds the upload-related task providers; the list is fully built before configureEach
        // below registers its action, so each matching task depends on all of them.
        val uploadTasks = mutableListOf<TaskProvider<*>>()

        // The minify check comes first, because a non-minified build has no R8 mapping even when
        // uploadMapping is on.
        if (!minifyEnabled) {
            logger.debug("Skip non minified variant(${variant.name})")
        } else if (!config.uploadMapping) {
            logger.debug("Upload mapping disabled")
        } else {
            logger.debug("Injected mapping uuid: $buildUuid")
            uploadTasks.add(
                createUploadMappingTask(
                    project,
                    variant,
                    manifest,
                    pluginToken,
                    pluginEndpoint,
                    config.dontFailOnUploadFailure,
                    config.uploadRetryCount
                )
            )
        }

        // Native symbol collection does not depend on minification; it needs only the merged
        // native libraries.
        if (!config.uploadNativeSymbols) {
            logger.debug("Collection of native symbols is disabled")
        } else {
            uploadTasks.add(
                createCollectSymsTask(
                    project,
                    variant,
                    config,
                    pluginToken,
                    pluginEndpoint
                )
            )
        }

        // configureEach is lazy and matches by name. For variant "release" it matches
        // bundleRelease, bundleReleaseAar, assembleRelease and packageReleaseBundle.
        project.tasks.configureEach {
            if (name == "bundle${variant.capitalizedName}"
                || name == "bundle${variant.capitalizedName}Aar"
                || name == "assemble${variant.capitalizedName}"
                || name == "package${variant.capitalizedName}Bundle"
            ) {
                uploadTasks.forEach(this::dependsOn)
            }
        }
    }

    private fun createGenerateManifestResourcesTask(
        project: Project,
        variant: Variant,
        manifest: Provider<BaseTracerManifestModel>,
    ) {
        // The output goes to build/generated/res/tracerManifest/<variant>, one directory per
        // variant so variants never overwrite each other.
        val task = project.tasks.register(
            "generateTracerManifestResourcesFor${variant.capitalizedName}",
            GenerateTracerManifestResourcesTask::class.java
        ) {
            this.manifest.set(manifest)
            outputDirectory.set(project.layout.buildDirectory.dir("generated/res/tracerManifest/${variant.name}"))
        }

        // Registering the directory as generated resources makes the Android build run this task
        // before it merges resources; the safe call skips variants without a resources source set.
        variant.sources.resources
            ?.addGeneratedSourceDirectory(task, GenerateTracerManifestResourcesTask::getOutputDirectory)

    }

    private fun createGenerateManifestSourcesTask(
        project: Project,
        variant: Variant,
        manifest: Provider<BaseTracerManifestModel>,
    ) {
        // The directory is kept as a provider, not resolved, so the task output stays lazy.
        val generateSourcesDir = project.layout.buildDirectory
            .dir("generated/source/tracerManifest/${variant.name}")
        val task = project.tasks.register(
            "generateTracerManifestSourcesFor${variant.capitalizedName}",
            GenerateTracerManifestSourcesTask::class.java
        ) {
            this.manifest.set(manifest)
            outputDirectory.set(generateSourcesDir)
        }

        // Adding the output to the Java sources makes compilation depend on this task, so the
        // generated manifest class always exists before compile.
        variant.sources.java
            ?.addGeneratedSourceDirectory(task, GenerateTracerManifestSourcesTask::getOutputDirectory)
    }

    private fun createUploadMappingTask(
        project: Project,
        variant: Variant,
        manifest: Provider<BaseTracerManifestModel>,
        pluginToken: String,
        pluginEndpoint: String,
        dontFailOnUploadFailure: Boolean,
        retryCount: Int
    ): TaskProvider<*> {
        // Resolved at configuration time to the path where R8 writes mapping.txt for this variant.
        val pathToMapping = project.layout.buildDirectory
            .file("outputs/mapping/${variant.name}/mapping.txt")
            .get()
            .asFile
            .path
        // The saved form ends up at build/outputs/tracer/<variant>/mapping/mapping.form-data, with
        // a README placed beside it.
        val pathToOutput = project.layout.buildDirectory
            .dir("outputs/tracer/${variant.name}/mapping")
            .get()
            .file(FORM_DATA_FILENAME)
            .asFile
            .absolutePath

        return project.tasks.register("uploadTracerMappingFor${variant.capitalizedName}") {
            // The manifest is read only at execution. buildUuid is non-null here because this task
            // exists only for enabled, minified variants; library models have no versionCode or
            // applicationId, so 0 and an empty string are sent.
            doLast {
                uploadMapping(
                    pathToMapping,
                    pluginToken,
                    manifest.get().buildUuid!!,
                    manifest.get().versionName,
                    (manifest.get() as? TracerManifestModel)?.versionCode ?: 0,
                    (manifest.get() as? TracerManifestModel)?.applicationId ?: "",
                    pluginEndpoint,
                    pathToOutput,
                    dontFailOnUploadFailure,
                    retryCount
                )

            }
            // Depending on the R8 task guarantees mapping.txt exists before upload; named fails if
            // the variant has no such task.
            dependsOn(project.tasks.named("minify${variant.capitalizedName}WithR8"))
        }
    }

    private fun createCollectSymsTask(
        project: Project,
        variant: Variant,
        config: MergedTracerConfig,
        pluginToken: String,
        pluginEndpoint: String
    ): TaskProvider<*> {
        val buildDir = project.layout.buildDirectory
        // Registered for every variant with uploadNativeSymbols set. Its inputs are the native
        // libraries produced by the merge task, and the explicit dependsOn ties its ordering to
        // that task.
        return project.tasks.register(
            "generateTracerNativeSymbolsFor${variant.capitalizedName}",
            CollectSymbolsTask::class.java
        ) {
            this.pluginToken.set(pluginToken)
            this.pluginEndpoint.set(pluginEndpoint)
            dontFailOnUploadFailure.set(config.dontFailOnUploadFailure)
            retryCount.set(config.uploadRetryCount)
            outputDirectory.set(buildDir.dir("outputs/tracer/${variant.name}/nativeSymbols"))
            nativeLibraries.from(project.tasks.named("merge${variant.capitalizedName}NativeLibs"))
            dependsOn(project.tasks.named("merge${variant.capitalizedName}NativeLibs"))
        }
    }

    /**
     * Capitalizes only the first character, e.g. "freeRelease" becomes "FreeRelease", to match
     * generated task names.
     */
    internal val Variant.capitalizedName: String
        get() {
            return name.replaceFirstChar { it.titlecase() }
        }

    /**
     * Produces a time-based UUID whose node part is derived from the given string, so values
     * differ across time and across project/variant pairs.
     */
    private fun generateMappingUuid(node: String): String {
        return TimeUUIDGenerator.withNamedNode(node).nextUUID().toString()
    }

    private fun manifestProvider(
        project: Project,
        variant: Variant,
        isDisabled: Boolean,
        appToken: String,
        buildUuid: String?,
        environment: String
    ): Provider<BaseTracerManifestModel> {
        // Variant properties are captured eagerly, but their values are read inside
        // project.provider, so they resolve only when a task asks for the manifest.
        return when (variant) {
            is ApplicationVariant -> {
                val applicationId = variant.applicationId
                val namespace = variant.namespace
                // Only the first output is used; missing values fall back to version name "0.1.0"
                // and version code 1.
                val versionName = variant.outputs[0].versionName
                val versionCode = variant.outputs[0].versionCode
                project.provider {
                    TracerManifestModel(
                        isDisabled = isDisabled,
                        applicationId = applicationId.get(),
                        namespace = namespace.get(),
                        appToken = appToken,
                        versionName = versionName.orNull ?: "0.1.0",
                        versionCode = versionCode.orNull ?: 1,
                        buildUuid = buildUuid,
                        environment = environment
                    )
                }
            }
            is LibraryVariant -> {
                val namespace = variant.namespace
                // Library versions come from the Gradle project version, rendered with toString at
                // configuration time.
                val version = project.version.toString()
                project.provider {
                    TracerLiteManifestModel(
                        isDisabled = isDisabled,
                        namespace = namespace.get(),
                        appToken = appToken,
                        version = version,
                        buildUuid = buildUuid,
                        environment = environment
                    )
                }
            }
            else -> throw UnsupportedOperationException("Unsupported project type")
        }
    }

    /**
     * The form is saved to disk before the upload, so a manual upload is possible even after every
     * retry fails. Only IOException is caught: with dontFailOnUploadFailure it becomes warnings
     * plus manual-upload instructions, otherwise it fails the task.
     */
    internal fun uploadMapping(
        pathToMapping: String,
        pluginToken: String,
        mappingUUID: String,
        versionName: String,
        versionCode: Int?,
        applicationId: String,
        endpoint: String,
        pathToOutput: String,
        dontFailOnUploadFailure: Boolean,
        retryCount: Int
    ) {
        val entity = createEntity(pathToMapping, pluginToken, mappingUUID, versionName, versionCode, applicationId)
        val fileEntity = persistEntity(endpoint, pathToOutput, entity)
        try {
            uploadEntity(endpoint, fileEntity, retryCount)
        } catch (ex: IOException) {
            if (dontFailOnUploadFailure) {
                logger.warn("Mapping upload failed", ex)
                logger.warn(generateReadmeForManualUpload("$endpoint/api/mapping/upload", pathToOutput, ContentType.get(entity)))
            } else {
                throw ex
            }
        }
    }

    private fun createEntity(
        pathToMapping: String,
        pluginToken: String,
        mappingUUID: String,
        versionName: String,
        versionCode: Int?,
        applicationId: String
    ): HttpEntity {
        val multipartEntityBuilder = MultipartEntityBuilder.create()
        // BROWSER_COMPATIBLE mode writes part headers the way browser form posts do.
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
        multipartEntityBuilder.addTextBody("mappingToken", pluginToken)
        multipartEntityBuilder.addTextBody("versionName", versionName)
        if (versionCode != null) {
            multipartEntityBuilder.addTextBody("versionCode", versionCode.toString())
        }
        multipartEntityBuilder.addTextBody("buildUuid", mappingUUID)
        multipartEntityBuilder.addTextBody("package", applicationId)

        logger.debug("Path to mapping: $pathToMapping")
        // The token is masked so debug logs never expose it.
        logger.debug("Mapping token: ***")
        logger.debug("Version name: $versionName")
        if (versionCode != null) {
            logger.debug("Version code: $versionCode")
        }
        logger.debug("Mapping uuid: $mappingUUID")
        logger.debug("Package name: $applicationId")

        // An empty path sends the gzip of a new empty temp file, so the form always has a file
        // part.
        val fileData = if (pathToMapping.isNotEmpty()) {
            getGzip(File(pathToMapping))
        } else {
            getGzip(Files.createTempFile("empty", "txt").toFile())
        }
        logger.debug("Mapping length: ${fileData.size}")
        // The boundary becomes part of the content type, so the type in the README and in the
        // FileEntity stays the same across builds.
        multipartEntityBuilder.setBoundary("d8U50vdo6XUpSYV-rY5SpIRrBQPNax0eRT6jEK4h")
        // The body wraps a one-shot stream over in-memory bytes, so this entity can be written
        // only once. persistEntity writes it to disk, and the upload then reads that file.
        multipartEntityBuilder.addPart(
            "file",
            InputStreamBody(fileData.inputStream(), "application/gzip")
        )

        return multipartEntityBuilder.build()
    }

    private fun persistEntity(endpoint: String, pathToOutput: String, entity: HttpEntity): FileEntity {
        val outFile = File(pathToOutput)
        val outDir = outFile.parentFile
        outDir.mkdirs()

        // The content type, including its boundary, is captured before writing and reused for the
        // FileEntity so the server can parse the saved bytes as the same multipart form.
        val contentType = ContentType.get(entity)
        outFile.outputStream().use {
            entity.writeTo(it)
        }
        // The README names the form file relative to its own directory, unlike the warning in
        // uploadMapping, which gives the absolute path.
        outDir.resolve("README.txt").writeText(generateReadmeForManualUpload("$endpoint/api/mapping/upload", FORM_DATA_FILENAME, contentType))

        return FileEntity(outFile, contentType)
    }

    private fun uploadEntity(endpoint: String, entity: FileEntity, retryCount: Int) {
        val uploadPostRequest = RequestBuilder
            .post("$endpoint/api/mapping/upload")
            .setEntity(entity)
            .build()
        // The same 30-second limit (30000 ms) applies to connecting, leasing a connection and
        // waiting for socket data.
        val timeout = TimeUnit.SECONDS.toMillis(30).toInt()
        val requestConfig = RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .setSocketTimeout(timeout)
            .build()
        // Connections are never reused between attempts, and system properties such as proxy
        // settings are honoured.
        val httpClient = HttpClientBuilder.create()
            .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
            .useSystemProperties()
            .setDefaultRequestConfig(requestConfig)
            .build()
        httpClient.use {
            // Each failed attempt is logged as a warning before executeWithRetry tries again, up
            // to retryCount.
            val httpResponse = executeWithRetry(httpClient, uploadPostRequest, retryCount) {
                logger.warn("Upload failed", it)
            }
            // Only 200 counts as success. Any other reply is an upload failure, which
            // dontFailOnUploadFailure turns into a warning.
            if (httpResponse.statusLine.statusCode == HttpStatus.SC_OK) {
                logger.debug(EntityUtils.toString(httpResponse.entity))
                logger.debug(httpResponse.statusLine.toString())
            } else {
                val message =
                    "Can't upload mapping. Reason: ${httpResponse.statusLine} : ${EntityUtils.toString(httpResponse.entity)}"
                logger.error(message)
                // Throwing IOException routes a non-200 reply into the same catch in uploadMapping
                // as a network failure.
                throw IOException(message)
            }
        }
    }

    companion object {
        /**
         * The file name under the variant's mapping output directory, shared by the saved form and
         * its README.
         */
        private const val FORM_DATA_FILENAME = "mapping.form-data"
    }
}
