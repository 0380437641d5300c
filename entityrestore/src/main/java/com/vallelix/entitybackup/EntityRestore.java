/*
 * Restores datastore entities from local backup files by posting them to a servlet URL given on
 * the command line. Each kind is read from a file named after the kind plus the suffix, split into
 * records that begin at a key line, and queued in entityStrings. checkChunk posts batches by UTF-8
 * size through restoreEntities. A failed batch halves the batch threshold and is retried. With -d,
 * deleteKind first issues GET requests with the deleteKind parameter until the servlet answers
 * 404.
 */
package com.vallelix.entitybackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * バックアップファイルからKindのリストアを行います。
 * 既にエンティティが存在する場合は上書きされ、アプリ側で変更した場合も巻き戻ります。
 * -dオプションを指定した場合は、リストア前にKindを削除します。
 * 
 */
public class EntityRestore {

    /**
     * A line starting with this marks the start of a new entity record in a backup file.
     */
    private static final String KEY_INDICATOR = "__key__";
    private static final String BACKUP_FILE_SUFFIX = ".txt";
    /**
     * Starting batch threshold in UTF-8 bytes; a batch is posted once its size passes this value.
     */
    private static final int INITIAL_CHUNK_SIZE = 32 * 1024;
    private static final String KIND_DELETE_PARAM_NAME = "deleteKind";
    /**
     * Consecutive 500 responses allowed before giving up; retryCount reaching this value throws.
     */
    private static final int SERVER_ERROR_RETRY_COUNT = 5;
    private static final int SERVER_ERROR_WAIT_SECONDS = 10;
    /**
     * Request bodies of up to this many bytes are sent as a form field, and larger ones as a
     * multipart temp file.
     */
    private static final int MAX_NORMAL_POST_SIZE = 128 * 1024;
    private static final String TEMP_FILE_PREFIX = "EntityRestoreTemp";

    private List<String> kinds;
    private String servletUrl;
    /**
     * Halved on each server error and never raised again, so later batches, including those of
     * later kinds, stay smaller.
     */
    private int minimumChunkSize = INITIAL_CHUNK_SIZE;
    /**
     * Queue of entity records not yet sent; records leave from the head only after a successful
     * post.
     */
    private List<String> entityStrings = new LinkedList<String>();
    /**
     * Counts consecutive failed posts across all kinds; reset to zero on any success.
     */
    private int retryCount = 0;
    private boolean deleteBeforeRestore;

    public EntityRestore(boolean deleteBeforeRestore, String servletUrl,
            List<String> kinds) {
        this.deleteBeforeRestore = deleteBeforeRestore;
        this.servletUrl = servletUrl;
        this.kinds = kinds;
    }

    /**
     * Exits with 99 on missing arguments or any exception and with 0 on success.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out
                    .println("Usage:\tjava -jar entityrestore.jar [-d] url [kind...]");
            System.exit(99);
        }
        boolean deleteBeforeRestore = false;

        List<String> argList = new LinkedList<String>(Arrays.asList(args));
        String servletUrl = argList.remove(0);
        // An optional leading -d switch is consumed before the URL; every later argument is a kind
        // name.
        if (servletUrl.equals("-d")) {
            deleteBeforeRestore = true;
            servletUrl = argList.remove(0);
        }

        EntityRestore entityRestore = new EntityRestore(deleteBeforeRestore,
                servletUrl, argList);
        try {
            entityRestore.restore();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(99);
        }
        System.exit(0);
    }

    private void restore() {
        log("次のURLのアプリケーションを用いてリストアします。URL:"
                + servletUrl);
        // No kinds on the command line means every backup file in the working directory is
        // restored.
        if (kinds == null || kinds.isEmpty()) {
            loadKinds();
        }
        StringBuilder sb = new StringBuilder();
        for (String kind : kinds) {
            sb.append(kind).append('\n');
        }
        log("次のKindを対象とします。\n" + sb.toString());

        for (String kind : kinds) {
            restoreKind(kind);
        }
        log("完了しました。");
    }

    /**
     * Reads the file in the working directory named after the kind and groups lines into records;
     * a record ends when the next key line or end of file is seen.
     */
    private void restoreKind(String kind) {
        if (deleteBeforeRestore) {
            deleteKind(kind);
        }
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(kind + BACKUP_FILE_SUFFIX));
        } catch (IOException e) {
            throw new IllegalStateException("ファイルが開けません。", e);
        }
        log("次のKindを処理中。Kind:" + kind);
        int count = 0;
        try {
            List<String> lines = new LinkedList<String>();
            while (true) {
                String line = br.readLine();
                // Flushes the collected lines as one entity when a new key line starts or input
                // ends, so the key line itself begins the next record.
                if (!lines.isEmpty()
                        && (line == null || line.startsWith(KEY_INDICATOR))) {
                    addEntity(lines);
                    count++;
                    lines.clear();
                }
                if (line == null) {
                    // Forces any queued remainder to be sent before moving on; for an empty file
                    // nothing is queued and count stays 0.
                    checkChunk(true);
                    break;
                }
                lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException("ファイル入力エラーです。", e);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }

        log("Kind:" + kind + "を" + count + "件リストアしました。");
    }

    /**
     * Each line is rejoined with a newline, so the record keeps its line structure when posted.
     */
    private void addEntity(List<String> lines) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        entityStrings.add(sb.toString());
        checkChunk(false);
    }

    /**
     * Takes records from the head of the queue until their summed UTF-8 size passes
     * minimumChunkSize, so the record that crosses the threshold is included and a batch always
     * holds at least one record.
     */
    private void checkChunk(boolean isLast) throws IOException {
        if (entityStrings.isEmpty()) {
            return;
        }

        List<String> targets = new ArrayList<String>();
        int size = 0;
        for (String entity : entityStrings) {
            targets.add(entity);
            size += entity.getBytes("UTF-8").length;
            if (size > minimumChunkSize) {
                break;
            }
        }
        // Before end of file, a queue that has not yet passed the threshold waits for more
        // records.
        if (!isLast && size <= minimumChunkSize)
            return;

        log("サーバに送信します。count:" + targets.size() + ",size:" + size);
        // For example, with a threshold of 32768, records of 20000 and 15000 bytes reach 35000 and
        // are sent together.
        boolean success = restoreEntities(targets);
        if (success) {
            retryCount = 0;
            // Sent records are exactly the first targets.size() entries of the queue, so they are
            // removed from the head.
            for (int i = 0; i < targets.size(); i++) {
                entityStrings.remove(0);
            }
            // Recursion sends any further full batch, or at end of file drains the rest of the
            // queue.
            checkChunk(isLast);
        } else {
            retryCount++;
            if (retryCount == SERVER_ERROR_RETRY_COUNT) {
                throw new IllegalStateException("Server Errorが"
                        + SERVER_ERROR_RETRY_COUNT + "回連続して発生しました。");
            }
            log("サーバエラーが発生しました。リトライします。count:" + retryCount);
            try {
                Thread.sleep(SERVER_ERROR_WAIT_SECONDS * 1000L);
            } catch (InterruptedException e) {
            }
            // After a 500, the same records are retried with a smaller limit: 32768 becomes 16384,
            // then 8192, and so on.
            minimumChunkSize = minimumChunkSize / 2;
            checkChunk(isLast);
        }
    }

    /**
     * @return サーバ側エラーの場合にfalseを返します。
     */
    private boolean restoreEntities(List<String> entities) {
        // Records are concatenated as is, each already ending with a newline, into one payload
        // sent under the name data.
        StringBuffer sb = new StringBuffer();
        for (String entity : entities) {
            sb.append(entity);
        }
        String urlEncoded = sb.toString();
        HttpClient client;
        PostMethod postMethod = null;
        int status;
        File tempFile = null;
        try {
            client = new HttpClient();
            postMethod = new PostMethod(servletUrl);
            // リクエストのサイズが大きい場合は
            // テンポラリファイルを使ったマルチパートで送る
            byte[] body = urlEncoded.getBytes("UTF-8");
            // The size check uses UTF-8 bytes, so a 131072-byte body still goes as a form field,
            // while 131073 bytes goes as a file part.
            if (body.length <= MAX_NORMAL_POST_SIZE) {
                postMethod.addRequestHeader("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                postMethod.setRequestBody(new NameValuePair[] { new NameValuePair(
                        "data", urlEncoded) });
            } else {
                try {
                    // The temp file is created in the default temp directory and is deleted in the
                    // finally block whatever the outcome.
                    tempFile = File.createTempFile(TEMP_FILE_PREFIX, null);
                    OutputStream os = new FileOutputStream(tempFile);
                    os.write(body);
                    os.close();
                } catch (IOException e) {
                    throw new IllegalStateException("テンポラリファイルへの出力エラーです。", e);
                }
                Part[] parts = { new FilePart("data", tempFile) };

                MultipartRequestEntity entity = new MultipartRequestEntity(
                        parts, postMethod.getParams());
                postMethod.setRequestEntity(entity);
            }
            // リトライ設定
            postMethod.getParams().setParameter(
                    HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(3, false));

            // The retry handler makes HttpClient retry up to three times on recoverable I/O
            // errors, but not for a request that was already fully sent.
            status = client.executeMethod(postMethod);
            if (status == 200) {
                return true;
            }
            // Only 500 counts as a retryable server error; any status other than 200 or 500 stops
            // the run.
            if (status == 500) {
                return false;
            }
            throw new IllegalStateException("リストア時のエラーです。status:" + status);
        } catch (HttpException e) {
            throw new IllegalStateException("プロトコルエラーです。", e);
        } catch (IOException e) {
            throw new IllegalStateException("転送エラーです。", e);
        } finally {
            // Releasing the connection and deleting the temp file happen on success, on failure
            // and on exceptions alike.
            if (postMethod != null) {
                postMethod.releaseConnection();
            }
            // テンポラリファイルがあれば削除
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    private void log(String string) {
        System.out.println(string);
    }

    /**
     * Each file ending in the suffix gives one kind, named by the text before the file name's last
     * dot.
     */
    private void loadKinds() {
        File dir = new File(".");
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File directory, String name) {
                return name.endsWith(BACKUP_FILE_SUFFIX);
            }
        });
        kinds = new LinkedList<String>();
        for (File file : files) {
            String filename = file.getName();
            kinds.add(filename.substring(0, filename.lastIndexOf('.')));
        }
    }

    /**
     * The kind is URL-encoded in UTF-8 because it is placed in the query string.
     */
    private String encode(String kind) {
        try {
            return URLEncoder.encode(kind, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ここにくることは無い
            return kind;
        }
    }

    /**
     * All delete requests reuse one HttpClient and the same URL.
     */
    private void deleteKind(String kind) {
        String url = servletUrl + "?" + KIND_DELETE_PARAM_NAME + "="
                + encode(kind);
        HttpClient client = new HttpClient();
        // 404が返るまで削除リクエストを繰り返す
        while (true) {
            GetMethod getMethod = null;
            try {
                log("次のKindを削除中。Kind:" + kind);
                getMethod = new GetMethod(url);

                // A 200 response leads to another request, so the loop keeps asking until the
                // servlet reports 404 for the kind.
                int status = client.executeMethod(getMethod);
                if (status == 404) {
                    break;
                }
                // A 503 waits the same ten seconds as a failed post and retries with no limit on
                // attempts.
                if (status == 503) {
                    log("サーバエラー（503）が発生したため、しばらくwaitします。");
                    try {
                        Thread.sleep(SERVER_ERROR_WAIT_SECONDS * 1000L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Any status other than 200, 404 or 503 aborts the restore.
                if (status != 200) {
                    throw new IllegalStateException("Kind削除時のエラーです。status:" + status);
                }
            } catch (HttpException e) {
                throw new IllegalStateException("プロトコルエラーです。", e);
            } catch (IOException e) {
                throw new IllegalStateException("通信エラーです。", e);
            } finally {
                if (getMethod != null) {
                    getMethod.releaseConnection();
                }
            }
        }
    }

}
