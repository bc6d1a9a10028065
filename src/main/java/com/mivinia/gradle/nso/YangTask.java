/*
 * Compiles every .yang file in src/main/yang with the ncsc tool under the NSO path, writing one
 * .fxs file per file into build/ncs-package/load-dir. For JVM projects, a second ncsc run on each
 * new .fxs file emits a Java namespace class into src/main/java under the base package's
 * namespaces folder. Settings come from the nso extension when the task runs.
 */
package com.mivinia.gradle.nso;

import java.io.File;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

public class YangTask extends DefaultTask {

    public YangTask() {
    }


    @TaskAction
    public void compileYang() {
        setDescription("Compiles the Yang.");

        String sep  = File.separator;
        String pathSep  = File.pathSeparator;
        StringBuilder extraYangPath = new StringBuilder();
        String nsoPath;

        NsoExtension extension = (NsoExtension) this.getProject()
                .getExtensions().findByType(NsoExtension.class);

        // Without a registered extension, the defaults apply: an empty base package, NCS_DIR as
        // the NSO path, no extra YANG paths, and not a JVM project.
        if( extension == null ) {
            extension = new NsoExtension();
        }

        nsoPath = extension.getNsoPath();

        // Each extra path gets a leading separator so that it can be appended to the source
        // directory. On Unix, ["a","b"] gives ":a:b", and the final search path is
        // ".../src/main/yang:a:b".
        for(String path: extension.getYangPath()){
            extraYangPath.append(pathSep);
            extraYangPath.append(path);
        }


        Project proj = this.getProject();
        proj.mkdir("build/ncs-package/load-dir");
        String projectPath = proj.getProjectDir().getAbsolutePath();
        String sourceDir = projectPath + sep + "src" + sep + "main" + sep + "yang";
        String basePackage = extension.getBasePackage();
        // Dots become slashes, so "com.example" gives the folder "com/example".
        String basePackageAsPath =  extension.getBasePackage()
                .replaceAll("\\.","/");

        if(extension.isJvmProject()) {
            proj.mkdir("src/main/java/" + (basePackageAsPath + "/namespaces"));
        }

        // listFiles returns null when the directory is missing and an empty array when it has no
        // files. Only .yang files are compiled; hidden files, other files and folders are skipped.
        File[] yangFiles = proj.file(sourceDir).listFiles((dir, name) -> !name.startsWith(".") && name.endsWith(".yang"));

        if(yangFiles == null) {
            System.out.println("No Yang files to compile.");
            return;
        }

        for( File yangFile : yangFiles) {

            // Only the text before the first dot is kept, so "foo.bar.yang" becomes "foo".
            String fileNameNoSuffix =  yangFile.getName().split("\\.")[0];
            // The first letter is upper-cased to form the Java class name, so "foo" becomes "Foo".
            // Names are never empty here, because the filter drops names that start with a dot.
            String capitalizedFileNameNoSuffix = fileNameNoSuffix.substring(0, 1).toUpperCase()
                    + fileNameNoSuffix.substring(1);
            String yangPath = sourceDir;

            proj.exec(spec ->
            {
                spec.workingDir(".");
                // A nonzero exit from ncsc fails the task, and any remaining files are left
                // uncompiled.
                spec.executable(nsoPath + "/bin/ncsc");
                spec.args("-c",
                        "--yangpath", yangPath + extraYangPath,
                        "-o", "./build/ncs-package/load-dir/" + fileNameNoSuffix + ".fxs",
                        yangFile);
            });

            if(extension.isJvmProject()) {
                // This run must follow the one above, because it reads the .fxs file just written.
                // An empty base package gives the Java package "namespaces", while "com.example"
                // gives "com.example.namespaces" and the file
                // src/main/java/com/example/namespaces/Foo.java.
                proj.exec(spec -> {
                    spec.workingDir(".");
                    spec.executable(nsoPath + "/bin/ncsc");
                    spec.args("--java-disable-prefix",
                            "--exclude-enums",
                            "--fail-on-warnings",
                            "--java-package", basePackage.isEmpty() ? "namespaces" : basePackage + ".namespaces",
                            "--emit-java", ("src/main/java/" + basePackageAsPath + "/namespaces/" + capitalizedFileNameNoSuffix + ".java"),
                            "./build/ncs-package/load-dir/" + fileNameNoSuffix + ".fxs")
                    ;
                });
            }
        }
    }

}
