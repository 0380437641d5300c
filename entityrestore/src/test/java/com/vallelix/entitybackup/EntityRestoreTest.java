/*
 * Runs EntityRestore as a separate JVM whose current directory is a fresh work folder of Kind.txt
 * files, against an EntityServletStub on a free loopback port, then compares what the stub holds
 * with those files. Each test writes files with write and may seed the stub with put first, then
 * calls run with an optional -d, the servlet URL and optional Kind names, and checks the exit code
 * and held. setUp and tearDown give every test its own server and an empty store. The tool's
 * output goes to restore.log, so the tests check only exit codes and the stub's contents.
 */
package com.vallelix.entitybackup;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.EntityServletStub;

/**
 * EntityRestoreを利用者と同じく別プロセスで起動し、サーブレットのスタブに対して試験します。
 */
public class EntityRestoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EntityServletStub stub = new EntityServletStub();
    private HttpServer server;
    private File work;

    @Before
    public void setUp() throws Exception {
        server = EntityServletStub.start(stub, 0);
        work = folder.newFolder("work");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * 指定したKindだけをリストアし、既にあるエンティティは上書きすること。
     */
    @Test
    public void restoresNamedKindOverHeldEntities() throws Exception {
        // The seeded Book 1 has the same key line as the first entity in the file; the stub's put
        // replaces by key line, so only the three restored Books may remain.
        stub.put("__key__\tBook\t1\ntitle\tString\tOld\n");
        write("Book", entities("Book", 3));
        write("Author", entities("Author", 1));

        assertEquals(0, run(url(), "Book"));
        assertEquals(entities("Book", 3), held("Book"));
        // Author.txt exists but was not named, so the stub must hold nothing of that Kind.
        assertEquals("", held("Author"));
    }

    /**
     * Kindを指定しない場合、作業ディレクトリのすべての.txtをリストアすること。
     */
    @Test
    public void restoresEveryFileWhenNoKindNamed() throws Exception {
        write("Book", entities("Book", 2));
        write("Author", entities("Author", 1));

        assertEquals(0, run(url()));
        assertEquals(entities("Book", 2), held("Book"));
        assertEquals(entities("Author", 1), held("Author"));
    }

    /**
     * -dの場合、削除を繰り返して100件を超える既存のエンティティを消してからリストアすること。
     */
    @Test
    public void deletesKindBeforeRestore() throws Exception {
        // The stub's deleteKind removes at most 100 entities per request and answers 404 once the
        // Kind is empty, so clearing 250 takes repeated calls. Books 1 and 2 would be overwritten
        // in any case, so holding exactly two shows the other 248 were deleted.
        stub.put(entities("Book", 250));
        write("Book", entities("Book", 2));

        assertEquals(0, run("-d", url(), "Book"));
        assertEquals(entities("Book", 2), held("Book"));
    }

    /**
     * 大きなエンティティはマルチパートで届き、サーバエラーの後は小さなチャンクで送り直すこと。
     */
    @Test
    public void restoresLargeEntityAndRetriesSmallerChunks() throws Exception {
        // One entity with a 200 KiB text value (204800 x characters), large enough that it is
        // expected to arrive as multipart, which the stub's readData splits at the boundary.
        String big = "__key__\tBig\t1\nbody\tText\t" + "x".repeat(200 * 1024) + "\n";
        write("Big", big);
        // 600 entities are more than the 500 the stub accepts in one put; a larger batch gets
        // status 500 with nothing stored, so holding all 600 afterwards shows the restore sent
        // them in smaller chunks.
        write("Tiny", entities("Tiny", 600));

        assertEquals(0, run(url(), "Big", "Tiny"));
        assertEquals(big, held("Big"));
        assertEquals(entities("Tiny", 600), held("Tiny"));
    }

    /**
     * 指定したKindのファイルが無い場合はエラーになること。
     */
    @Test
    public void failsWithoutBackupFile() throws Exception {
        // A named Kind without a Kind.txt file makes the tool exit with 99.
        assertEquals(99, run(url(), "Missing"));
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/entity";
    }

    private static String entities(String kind, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            builder.append("__key__\t").append(kind).append('\t').append(i).append('\n');
            builder.append("title\tString\t").append(kind).append("%20").append(i).append('\n');
        }
        return builder.toString();
    }

    private void write(String kind, String text) throws Exception {
        Files.write(new File(work, kind + ".txt").toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The stub returns a Kind's entities in key order, where numeric IDs sort by length first, so
     * ...\t9 comes before ...\t10 and Tiny 1 to 600 come back in file order; a Kind it doesn't
     * hold gives "".
     */
    private String held(String kind) {
        return String.join("", stub.entities(kind));
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EntityRestore.class.getName()));
        command.addAll(Arrays.asList(args));
        // Output goes to restore.log in the temporary root rather than a pipe, so the child can't
        // block on unread output and nothing is added to work.
        Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
                .redirectOutput(new File(folder.getRoot(), "restore.log")).start();
        return process.waitFor();
    }
}
