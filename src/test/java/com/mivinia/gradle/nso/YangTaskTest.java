/*
 * Tests the compileYang task on ProjectBuilder projects rooted in a temporary folder, with nsoPath
 * pointing at the absolute path of stubs/nso. The file also holds the static write, module and run
 * helpers that NsoPluginTest imports. Each test writes yang sources and runs the task's actions
 * directly. It then checks the .fxs files in build/ncs-package/load-dir, the generated namespace
 * class, failure on an unresolved import, or the message printed when there is nothing to compile.
 */
package com.mivinia.gradle.nso;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YangTaskTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Missing parent folders are created first, and an existing file is overwritten; the text is
     * encoded in the platform charset.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * For example, module("routes", "") yields a module routes with namespace "urn:routes" and
     * prefix routes; body goes just before the closing brace, so it should end with a newline.
     */
    static String module(String name, String body) {
        return "module " + name + " {\n  namespace \"urn:" + name + "\";\n  prefix " + name + ";\n"
                + body + "}\n";
    }

    /**
     * Only the task's own actions run, in order, without its dependencies; an action's exception
     * propagates to the caller, which the import test relies on.
     */
    static void run(Task task) {
        task.getActions().forEach(action -> action.execute(task));
    }

    private Project project() {
        Project project = ProjectBuilder.builder().withProjectDir(dir.getRoot()).build();
        project.getPluginManager().apply("com.mivinia.gradle.nso");
        // The relative stubs/nso path resolves against the JVM's working directory, not the
        // project folder.
        extension(project).setNsoPath(new File("stubs/nso").getAbsolutePath());
        return project;
    }

    private static NsoExtension extension(Project project) {
        return project.getExtensions().getByType(NsoExtension.class);
    }

    private void compileYang(Project project) {
        run(project.getTasks().getByName("compileYang"));
    }

    @Test
    public void compilesEachYangFileIntoLoadDir() throws IOException {
        Project project = project();
        write(project.file("src/main/yang/routes.yang"), module("routes", ""));
        write(project.file("src/main/yang/peers.yang"), module("peers", ""));
        // The hidden file and the .txt file must be skipped: only .yang sources yield an .fxs, one
        // per file, named after it.
        write(project.file("src/main/yang/.hidden"), "");
        write(project.file("src/main/yang/notes.txt"), "not yang\n");
        compileYang(project);
        // File.list gives no order, hence the sort.
        assertEquals(asList("peers.fxs", "routes.fxs"),
                asList(project.file("build/ncs-package/load-dir").list()).stream().sorted().collect(toList()));
    }

    @Test
    public void importsAreFoundThroughYangPath() throws IOException {
        Project project = project();
        write(project.file("src/main/yang/routes.yang"), module("routes", "  import types { prefix t; }\n"));
        // The imported module lies outside src/main/yang, so it can only be found through
        // yangPath.
        write(project.file("common/types.yang"), module("types", ""));
        try {
            compileYang(project);
            fail("compiled without the yangPath that holds the import");
        } catch (GradleException expected) {
        }
        extension(project).setYangPath(new String[]{"common"});
        compileYang(project);
        assertTrue(project.file("build/ncs-package/load-dir/routes.fxs").isFile());
    }

    @Test
    public void jvmProjectEmitsNamespaceClass() throws IOException {
        Project project = project();
        write(project.file("src/main/yang/routes.yang"), module("routes", ""));
        extension(project).setJvmProject(true);
        extension(project).setBasePackage("com.example");
        compileYang(project);
        String java = new String(Files.readAllBytes(
                project.file("src/main/java/com/example/namespaces/Routes.java").toPath()));
        assertTrue(java, java.contains("package com.example.namespaces;"));
        assertTrue(java, java.contains("\"urn:routes\""));
    }

    @Test
    public void withoutYangFolderCompilesNothing() {
        Project project = project();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The message goes to System.out, so it is captured here, and the finally block restores
        // the stream even if the task throws.
        System.setOut(new PrintStream(out));
        try {
            compileYang(project);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("No Yang files to compile."));
    }
}
