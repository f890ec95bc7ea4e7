// Stands in for the interface of the runtime library tracer-manifest, which generated sources implement.
package ru.ok.tracer.manifest;

public interface TracerManifest {
    boolean isDisabled();

    String getNamespace();

    String getAppToken();

    String getVersionName();

    String getBuildUuid();

    String getEnvironment();
}
