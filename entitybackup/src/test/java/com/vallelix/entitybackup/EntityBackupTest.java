/*
 * Runs EntityBackup as a separate JVM, as a user would, with this test's classpath and a fresh
 * working directory, against an in-memory EntityServletStub listening on a free loopback port.
 * Each test first loads the stub through put, then calls run with the servlet URL and optional
 * Kind names, and then checks the exit code and the Kind.txt files written into work. setUp starts
 * the server and creates work before each test, and tearDown stops the server, so every test gets
 * its own port and an empty store.
 */
package com.vallelix.entitybackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * EntityBackupを利用者と同じく別プロセスで起動し、サーブレットのスタブに対して試験します。
 */
public class EntityBackupTest {
    /**
     * TemporaryFolder gives each test a new root that is deleted afterwards; work lies inside it,
     * so a Kind such as ../x that escapes work would land in this root, where handlesMistakes
     * looks for it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EntityServletStub stub = new EntityServletStub();
    private HttpServer server;
    private File work;
    /**
     * Combined stdout and stderr of the last run, kept so handlesMistakes can check the usage
     * text.
     */
    private String output;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen port back from the
        // server address.
        server = EntityServletStub.start(stub, 0);
        work = folder.newFolder("work");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * 指定したKindを、カーソルをたどって全件、カーソル行なしで書き出すこと。
     */
    @Test
    public void backsUpNamedKindsPageByPage() throws Exception {
        // 250 Books is more than the stub's page of 100 entities, so all of them are written only
        // if the backup follows the cursor lines at 100 and 200; the expected text has no
        // __cursor__ line, so none may reach the file.
        String books = entities("Book", 250);
        String authors = entities("Author", 2);
        stub.put(books + authors);

        assertEquals(0, run(url(), "Book", "Author"));
        assertEquals(books, read("Book"));
        assertEquals(authors, read("Author"));
    }

    /**
     * Kindを指定しない場合、サーバのKindのうちシステムKind以外を書き出すこと。
     */
    @Test
    public void backsUpListedKindsExceptSystemOnes() throws Exception {
        // The stub lists every Kind it holds, __Stat included, through getKind, so only Author.txt
        // and Book.txt in the result shows the backup skipped the system Kind.
        stub.put(entities("Book", 1) + entities("__Stat", 1) + entities("Author", 1));

        assertEquals(0, run(url()));
        String[] files = work.list();
        // File.list gives no set order, so the names are sorted before they are compared.
        Arrays.sort(files);
        assertArrayEquals(new String[] { "Author.txt", "Book.txt" }, files);
        assertEquals(entities("Book", 1), read("Book"));
    }

    /**
     * 無いKindは空ファイル、作業ディレクトリ外を指すKindと引数なしはエラーになること。
     */
    @Test
    public void handlesMistakes() throws Exception {
        // For a Kind it doesn't hold, the stub answers 404 with an empty body; the backup must
        // still exit 0 and leave an empty Missing.txt.
        assertEquals(0, run(url(), "Missing"));
        assertEquals("", read("Missing"));

        // ../x would resolve to x.txt in the temporary root; exit code 1 and no such file show the
        // name was refused before anything was written.
        assertEquals(1, run(url(), "../x"));
        assertFalse(new File(folder.getRoot(), "x.txt").exists());

        // With no arguments the tool exits with 99 and prints a message beginning with Usage:.
        assertEquals(99, run());
        assertTrue(output.startsWith("Usage:"));
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/entity";
    }

    /**
     * Builds count entities numbered from 1, each a key line and a title line; entities("Book", 1)
     * gives "__key__\tBook\t1\ntitle\tString\tBook%201\n", where %20 is kept as literal text.
     */
    private static String entities(String kind, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            builder.append("__key__\t").append(kind).append('\t').append(i).append('\n');
            builder.append("title\tString\t").append(kind).append("%20").append(i).append('\n');
        }
        return builder.toString();
    }

    private String read(String kind) throws Exception {
        return new String(Files.readAllBytes(new File(work, kind + ".txt").toPath()), StandardCharsets.US_ASCII);
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EntityBackup.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, and the whole stream is read before waitFor, so the child
        // can't block on a full pipe and output holds both streams.
        Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }
}
