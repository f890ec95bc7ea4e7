/*
 * Writes one variant's manifest model as the Java properties file tracer/<namespace>.properties
 * under the output directory. The model is read once, when the task runs. The fields every model
 * has are always written, buildUuid only when set, and applicationId and versionCode only for the
 * application model.
 */
package ru.ok.tracer.manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

public abstract class GenerateTracerManifestResourcesTask extends DefaultTask {

    @Input
    public abstract Property<BaseTracerManifestModel> getManifest();

    @OutputDirectory
    public abstract DirectoryProperty getOutputDirectory();

    // Named by namespace, so an app and the libraries it packs never write the same resource.
    @TaskAction
    public void generate() throws IOException {
        BaseTracerManifestModel manifest = getManifest().get();
        Properties properties = new Properties();
        properties.setProperty("isDisabled", String.valueOf(manifest.isDisabled()));
        properties.setProperty("namespace", manifest.getNamespace());
        properties.setProperty("appToken", manifest.getAppToken());
        properties.setProperty("versionName", manifest.getVersionName());
        // Properties refuses null values with a NullPointerException, so a missing buildUuid, as
        // on a disabled variant, leaves the key out.
        if (manifest.getBuildUuid() != null) {
            properties.setProperty("buildUuid", manifest.getBuildUuid());
        }
        properties.setProperty("environment", manifest.getEnvironment());
        if (manifest instanceof TracerManifestModel) {
            TracerManifestModel app = (TracerManifestModel) manifest;
            properties.setProperty("applicationId", app.getApplicationId());
            properties.setProperty("versionCode", String.valueOf(app.getVersionCode()));
        }
        File file = getOutputDirectory().file("tracer/" + manifest.getNamespace() + ".properties").get().getAsFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // store still writes a timestamp line when the comment is null, so the file changes
            // between runs with the same model.
            properties.store(out, null);
        }
    }
}
