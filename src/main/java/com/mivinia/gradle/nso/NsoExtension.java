/*
 * Holds the settings that a build script gives the plugin's nso extension: the base Java package,
 * the NSO install directory, extra YANG search paths, and whether Java namespace classes are
 * generated.
 */
package com.mivinia.gradle.nso;

public class NsoExtension {
    private String basePackage = "";
    private String nsoPath;
    private String[] yangPath = new String[]{};
    private boolean jvmProject = false;

    {
        // The NSO path starts as the NCS_DIR environment variable, or null when that is unset, and
        // stays so unless setNsoPath replaces it.
        nsoPath = System.getenv("NCS_DIR");
    }

    public String getBasePackage() {
        return basePackage;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    public String getNsoPath() {
        return nsoPath;
    }

    public void setNsoPath(String nsoPath) {
        this.nsoPath = nsoPath;
    }

    public String[] getYangPath() {
        return yangPath;
    }

    public void setYangPath(String[] yangPath) {
        this.yangPath = yangPath;
    }

    public boolean isJvmProject() {
        return jvmProject;
    }

    public void setJvmProject(boolean jvmProject) {
        this.jvmProject = jvmProject;
    }
}
