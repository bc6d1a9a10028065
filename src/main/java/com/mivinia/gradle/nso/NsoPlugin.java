/*
 * Registers the nso extension and four tasks: compileYang, two jars that split the compiled main
 * classes into shared and private parts under build/ncs-package, and nsoPack, which tars that
 * package folder with the resources. nsoPack always waits for compileYang. Once the java plugin is
 * present, the plugin hooks into that plugin's clean and compileJava tasks. For projects marked as
 * JVM projects, it also ties jar and build to the two package jars, but only after evaluation.
 */
package com.mivinia.gradle.nso;

import java.util.Optional;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.bundling.Compression;
import org.gradle.api.tasks.bundling.Tar;
import org.gradle.jvm.tasks.Jar;

public class NsoPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {

        project.getExtensions().create("nso", NsoExtension.class);

        // The task reads the extension when it runs, not here, so values set later in the build
        // script still apply.
        YangTask yangTask = project.getTasks().create("compileYang", YangTask.class);
        yangTask.setDescription("Compiles main Yang source.");

        // Takes only classes inside a namespaces folder of the compiled main output. The "ns"
        // classifier keeps its file name apart from pJar's, which shares the same base name: a
        // project named router gives router-ns.jar beside router.jar when no version is set.
        Jar nsJar = project.getTasks().create("nsJar", Jar.class, jar -> {
            jar.setDescription("ns jar");
            Project proj = (Project) jar.getProject();
            jar.from(proj.getProjectDir()
                    .getAbsolutePath() + "/build/classes/java/main")
                    .include("**/namespaces/*.class");
            jar.setBaseName(proj.getName());
            jar.setClassifier("ns");
            jar.setDestinationDir(proj.file(proj.getProjectDir()
                    .getAbsolutePath() + "/build/ncs-package/shared-jar"));

        });
        // Takes every other compiled class, so together with nsJar each class lands in exactly one
        // of the two jars.
        Jar pJar = project.getTasks().create("pJar", Jar.class, jar -> {
            jar.setDescription("private-jar");
            Project proj = (Project) jar.getProject();
            jar.from(proj.getProjectDir()
                    .getAbsolutePath() + "/build/classes/java/main")
                    .include("**/*.class")
                    .exclude("**/namespaces/**");
            jar.setBaseName(proj.getName());
            jar.setDestinationDir(proj.file(proj.getProjectDir()
                    .getAbsolutePath() + "/build/ncs-package/private-jar"));

        });

        // Both sources go under a top folder named after the project, so the uncompressed tar
        // unpacks as one package directory holding load-dir, the jars and the resource files.
        Tar nsoPack = project.getTasks().create("nsoPack", Tar.class, tar -> {
            Project proj = (Project) tar.getProject();
            tar.setDescription("nsoPack");
            tar.from(proj.getProjectDir()
                    .getAbsolutePath() + "/build/ncs-package").into(proj.getName());
            tar.from(proj.getProjectDir()
                            .getAbsolutePath() + "/src/main/resources")
                    .into(proj.getName());
            tar.setDestinationDir(proj.file(proj.getProjectDir()
                    .getAbsolutePath() + "/build/distributions"));
            tar.setBaseName(proj.getName());
            tar.setCompression(Compression.NONE);
        });

        // For a jvmProject, nsoPack also depends on jar (below), so the package jars are built first.
        nsoPack.dependsOn(yangTask);

        // Read now, but isJvmProject is only checked after the project is evaluated, once the build
        // script's nso block has set the flag, whether "java" is applied before or after it.
        NsoExtension nsoExtension = (NsoExtension) project.getExtensions().findByType(NsoExtension.class);

        PluginManager pluginManager = project.getPluginManager();
        // withPlugin runs this action when java is applied, or right away if it already is, so the
        // order of plugins in the script does not matter.
        pluginManager.withPlugin("java", (AppliedPlugin appliedPlugin) -> {

            // getTasksByName with false searches this project only, so findFirst picks its own task.
            Set<Task> allCleanTasks = project.getTasksByName("clean", false);
            Optional<Task> optionalClean = allCleanTasks.stream().findFirst();
            optionalClean.ifPresent(clean -> {
                clean.doFirst(task -> {
                    // doFirst runs before clean's own deletion. These three paths sit directly in
                    // the project directory, not under build.
                    task.getProject().delete(task.getProject().getProjectDir() + "/shared-jar/",
                            task.getProject().getProjectDir() + "/private-jar/",
                            task.getProject().getProjectDir() + "/load-dir/");
                });
            });

            Set<Task> allJavaCompileTasks = project.getTasksByName("compileJava", false);
            Optional<Task> optionalJavaCompile = allJavaCompileTasks.stream().findFirst();
            optionalJavaCompile.ifPresent(javaCompile -> {
                // For JVM projects, compileYang writes the namespace sources into src/main/java,
                // so they must exist before Java compiles.
                javaCompile.dependsOn(yangTask);
            });

            project.afterEvaluate(evaluated -> {
                if (nsoExtension.isJvmProject()) {
                    Set<Task> allJarTasks = project.getTasksByName("jar", false);
                    Optional<Task> optionalJar = allJarTasks.stream().findFirst();
                    // If there is no jar task, nothing is wired here, and nsoPack then does not
                    // wait for the package jars.
                    optionalJar.ifPresent(jar -> {
                        jar.dependsOn(pJar);
                        jar.dependsOn(nsJar);
                        nsoPack.dependsOn(jar);
                    });

                    // This makes a plain build produce both package jars even when jar itself is
                    // not what is being asked for.
                    Set<Task> allBuildTasks = project.getTasksByName("build", false);
                    Optional<Task> optionalBuild = allBuildTasks.stream().findFirst();
                    optionalBuild.ifPresent(build -> {
                        build.dependsOn(pJar);
                        build.dependsOn(nsJar);
                    });
                }
            });

        });


    }

}
