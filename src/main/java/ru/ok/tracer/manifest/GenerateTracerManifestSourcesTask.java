/*
 * Generates the Java class TracerManifest in the variant's namespace package, implementing the
 * interface of the same simple name. Its methods return the model's values as constants. The text
 * is built by concatenation through method and literal, then written to the package's folder under
 * the output directory.
 */
package ru.ok.tracer.manifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

public abstract class GenerateTracerManifestSourcesTask extends DefaultTask {

    @Input
    public abstract Property<BaseTracerManifestModel> getManifest();

    @OutputDirectory
    public abstract DirectoryProperty getOutputDirectory();

    @TaskAction
    public void generate() throws IOException {
        BaseTracerManifestModel manifest = getManifest().get();
        // The interface has to be named fully qualified because the class shares its simple name;
        // the application-only fields are not emitted.
        String source = "package " + manifest.getNamespace() + ";\n\n"
                + "@androidx.annotation.Keep\n"
                + "public final class TracerManifest implements ru.ok.tracer.manifest.TracerManifest {\n"
                + method("boolean", "isDisabled", String.valueOf(manifest.isDisabled()))
                + method("String", "getNamespace", literal(manifest.getNamespace()))
                + method("String", "getAppToken", literal(manifest.getAppToken()))
                + method("String", "getVersionName", literal(manifest.getVersionName()))
                + method("String", "getBuildUuid", literal(manifest.getBuildUuid()))
                + method("String", "getEnvironment", literal(manifest.getEnvironment()))
                + "}\n";
        // com.example.app becomes com/example/app/TracerManifest.java, matching the package
        // declared in the source.
        File file = getOutputDirectory().file(manifest.getNamespace().replace('.', '/') + "/TracerManifest.java")
                .get().getAsFile();
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), source);
    }

    private static String method(String type, String name, String value) {
        return "    @Override\n    public " + type + " " + name + "() {\n        return " + value + ";\n    }\n";
    }

    /**
     * Backslashes are escaped before quotes, or the backslashes added for quotes would be doubled:
     * qa "1" becomes "qa \"1\"". Null gives the keyword null.
     */
    private static String literal(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
