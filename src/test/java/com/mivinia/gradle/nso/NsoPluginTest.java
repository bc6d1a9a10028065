/*
 * Tests the nso Gradle plugin by building projects from generated build scripts. It checks the
 * extension and tasks the plugin registers and how jvmProject and plugin order change task
 * dependencies. It also checks what clean deletes and which archives a real gradle run produces.
 * File, module and task helpers come from YangTaskTest. Most tests use ProjectBuilder inside a
 * temporary folder, but the last one starts external gradle and tar processes, so both must be
 * runnable from the PATH.
 */
package com.mivinia.gradle.nso;

import static com.mivinia.gradle.nso.YangTaskTest.module;
import static com.mivinia.gradle.nso.YangTaskTest.run;
import static com.mivinia.gradle.nso.YangTaskTest.write;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NsoPluginTest {

    /**
     * A fresh folder for each test; every project(...) call takes a new subfolder of it, so one
     * test can hold several projects, as the dependency test does with three.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // Evaluates the build script as gradle does, so the plugin sees the nso block's settings.
    private Project project(String script) throws IOException {
        File projectDir = dir.newFolder();
        write(new File(projectDir, "build.gradle"), script);
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /**
     * The plugin is applied and jvmProject set before the java plugin; the javaFirst case in the
     * dependency test covers the reverse order.
     */
    private Project project(boolean jvmProject) throws IOException {
        return project("apply plugin: 'com.mivinia.gradle.nso'\nnso { jvmProject = " + jvmProject
                + " }\napply plugin: 'java'\n");
    }

    /**
     * Only dependsOn entries that are Task objects are kept, so a dependency declared by name as a
     * string would not show up in the returned list.
     */
    private static List<String> dependencies(Project project, String task) {
        return project.getTasks().getByName(task).getDependsOn().stream()
                .filter(Task.class::isInstance).map(Task.class::cast).map(Task::getName).collect(toList());
    }

    /**
     * Non-class entries such as the manifest are dropped, so the jar assertions compare class
     * names only, in the zip's entry order.
     */
    private static List<String> classes(File jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.stream().map(entry -> entry.getName())
                    .filter(name -> name.endsWith(".class")).collect(toList());
        }
    }

    /**
     * Stderr is merged into stdout so a nonzero exit shows the whole log as the assertion message;
     * the output is read to the end before waitFor, so the child cannot stall on a full pipe.
     */
    private static String exec(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void appliesExtensionAndTasks() throws IOException {
        Project project = project(false);
        assertNotNull(project.getExtensions().findByName("nso"));
        for (String task : asList("compileYang", "nsJar", "pJar", "nsoPack")) {
            assertNotNull(task, project.getTasks().findByName(task));
        }
    }

    @Test
    public void jvmProjectMakesJarAndBuildDependOnPackageJars() throws IOException {
        Project jvm = project(true);
        Project javaFirst = project("apply plugin: 'java'\napply plugin: 'com.mivinia.gradle.nso'\n"
                + "nso { jvmProject = true }\n");
        Project plain = project(false);
        // compileYang must come before compileJava whether or not jvmProject is set.
        for (Project project : asList(jvm, plain)) {
            assertTrue(dependencies(project, "compileJava").contains("compileYang"));
        }
        for (String task : asList("jar", "build")) {
            // jar and build pull in pJar and nsJar only when jvmProject is true, whichever of the
            // two plugins was applied first.
            assertTrue(task, dependencies(jvm, task).containsAll(asList("pJar", "nsJar")));
            assertTrue(task, dependencies(javaFirst, task).containsAll(asList("pJar", "nsJar")));
            assertFalse(task, dependencies(plain, task).contains("pJar"));
            assertFalse(task, dependencies(plain, task).contains("nsJar"));
        }
    }

    @Test
    public void cleanDeletesPackageFolders() throws IOException {
        Project project = project(false);
        // These folders sit directly in the project folder, not under build, so clean has to
        // remove them itself.
        List<String> folders = asList("shared-jar", "private-jar", "load-dir");
        for (String folder : folders) {
            assertTrue(project.file(folder).mkdirs());
        }
        run(project.getTasks().getByName("clean"));
        for (String folder : folders) {
            assertFalse(folder, project.file(folder).exists());
        }
    }

    @Test
    public void packsNamespaceAndPrivateJarsWithResources() throws Exception {
        Properties metadata = new Properties();
        metadata.load(getClass().getResourceAsStream("/plugin-under-test-metadata.properties"));
        // The folder name becomes the project name, which is where the pkg-ns.jar, pkg.jar,
        // pkg.tar names and the pkg/ prefix in the tar come from.
        File project = dir.newFolder("pkg");
        // An empty settings file makes this folder the root of its own build.
        write(new File(project, "settings.gradle"), "");
        // The implementation-classpath property joins entries with the path separator, so the
        // script splits it back into files for the buildscript classpath.
        write(new File(project, "build.gradle"), "buildscript { dependencies { classpath files('"
                + metadata.getProperty("implementation-classpath") + "'.split(File.pathSeparator)) } }\n"
                + "apply plugin: 'com.mivinia.gradle.nso'\n"
                + "nso { basePackage = 'com.example'; jvmProject = true; nsoPath = '"
                + new File("stubs/nso").getAbsolutePath() + "' }\n"
                + "apply plugin: 'java'\n");
        write(new File(project, "src/main/yang/routes.yang"), module("routes", ""));
        // Service uses the generated Routes class, so the build compiles only if compileYang wrote
        // that class under basePackage.namespaces before compileJava ran.
        write(new File(project, "src/main/java/com/example/Service.java"), "package com.example;\n"
                + "public class Service { String ns = com.example.namespaces.Routes.NAMESPACE; }\n");
        write(new File(project, "src/main/resources/package-meta-data.xml"), "<ncs-package/>\n");

        exec(project, "gradle", "--no-daemon", "-q", "nsoPack");

        // The generated namespace class lands only in the shared jar and Service only in the
        // private jar.
        assertEquals(asList("com/example/namespaces/Routes.class"),
                classes(new File(project, "build/ncs-package/shared-jar/pkg-ns.jar")));
        assertEquals(asList("com/example/Service.class"),
                classes(new File(project, "build/ncs-package/private-jar/pkg.jar")));
        // containsAll is used instead of equality so that directory entries in the tar listing do
        // not fail the check.
        List<String> tar = asList(exec(project, "tar", "tf", "build/distributions/pkg.tar").split("\n"));
        assertTrue(tar.toString(), tar.containsAll(asList("pkg/load-dir/routes.fxs",
                "pkg/shared-jar/pkg-ns.jar", "pkg/private-jar/pkg.jar", "pkg/package-meta-data.xml")));
    }
}
