/*
 * Copies data from an HTTP servlet into local text files, one file per kind, named after the kind
 * with a .txt suffix, in the working directory. main takes the servlet URL and optional kind
 * names, then backup runs. If no kinds were given, backup first asks the servlet for the kind
 * list, then calls backupKind for each kind in turn. backupKind pages through the servlet's
 * responses by sending back the cursor line each response carries, and stops when a response has
 * no cursor line or returns 404.
 */
package com.vallelix.entitybackup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Google App Engineのデータをテキスト形式でバックアップします。
 */
public class EntityBackup {
    // ファイル接尾辞
    private static final String BACKUP_FILE_SUFFIX = ".txt";
    // キー行の先頭文字列
    private static final String KEY_INDICATOR = "__key__";
    // パラメータKindの名称
    private static final String KIND_PARAM_NAME = "kind";
    // パラメータCursorの名称
    private static final String CURSOR_PARAM_NAME = "cursor";
    // パラメータKind取得の名称
    private static final String KIND_GET_PARAM_NAME = "getKind";
    // Google App EngineのシステムKindの接頭辞
    private static final String GAE_SYSTEM_KIND_PREFIX = "__";
    // 次の取得カーソル指示文の先頭文字列
    private static final String CURSOR_INDICATOR = "__cursor__";
    // サーブレットURL
    private String servletUrl;
    // バックアップ対象Kindのリスト
    private List<String> kinds;

    /**
     * インスタンスを生成します。
     * @param servletUrl サーブレットURL
     * @param kinds Kindのリスト
     */
    public EntityBackup(String servletUrl, List<String> kinds) {
        this.servletUrl = servletUrl;
        this.kinds = kinds;
    }

    /**
     * アプリケーション起動メソッドです。
     * @param args 引数（第1引数にURL、第2引数以降にKind名を指定します。）
     */
    public static void main(String[] args) {
        // Exit codes: 99 for missing arguments, 1 when the backup throws, 0 on success.
        if (args.length == 0) {
            System.out.println("Usage:\tjava -jar entitybackup.jar url [kind...]");
            System.exit(99);
        }
        String url = args[0];
        List<String> kindList = new LinkedList<String>();
        if (args.length > 1) {
            // Copies all arguments and then drops the URL, so args [url, A, B] gives the kind list
            // [A, B].
            kindList.addAll(Arrays.asList(args));
            kindList.remove(0);
        }
        
        EntityBackup backup = new EntityBackup(url, kindList);
        try {
            backup.backup();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * 各Kindのデータをすべてバックアップ取得します。
     */
    private void backup() {
        log("次のURLのアプリケーションを用いてバックアップします。URL:" + servletUrl);
        // An empty kind list means every kind, and the list is fetched from the servlet.
        if (kinds == null || kinds.isEmpty()) {
            loadKinds();
        }
        StringBuilder builder = new StringBuilder();
        for (String kind : kinds) {
            builder.append(kind).append('\n');
        }
        log("次のKindを対象とします。\n" + builder.toString());
        
        for (String kind : kinds) {
            backupKind(kind);
        }
        log("完了しました。");
    }

    /**
     * 指定されたKindのデータをバックアップ取得します。
     * @param kind バックアップ取得対象Kind
     */
    private void backupKind(String kind) {
        BufferedWriter writer;
        try {
            // The file is opened, and truncated, before any request, so a first response of 404
            // leaves an empty file for the kind.
            writer = new BufferedWriter(new FileWriter(backupFile(kind)));
        } catch (IOException e) {
            throw new IllegalStateException("ファイルが開けません。", e);
        }
        
        // Null on the first request, so the first URL carries only the kind parameter.
        String cursor = null;
        int count = 0;
        try {
            while (true) {
                String url = servletUrl + "?" + KIND_PARAM_NAME + "=" + encode(kind);
                if (cursor != null) {
                    url += "&" + CURSOR_PARAM_NAME + "=" + encode(cursor);
                }
                log("次のURLから取得中。");
                log(url);
                String nextCursor = null;
                HttpClient client = new HttpClient();
                GetMethod method = null;
                String line;
                try {
                    method = new GetMethod(url);
                    // 取得実行
                    int status = client.executeMethod(method);
                    // A 404 ends this kind normally and keeps whatever was already written. Any
                    // other non-200 status aborts the whole run.
                    if (status == 404) {
                        break;
                    } else if (status != 200) {
                        throw new IllegalStateException("Kind取得時のエラーです。status:" + status);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8"));
                    // レスポンスの読み取り（ファイル出力）
                    while ((line = reader.readLine()) != null) {
                        // Counts only lines that start with the key marker, so the logged total is
                        // the number of entities, not the number of lines.
                        if (line.startsWith(KEY_INDICATOR)) {
                            count++;
                        }
                        if (line.startsWith(CURSOR_INDICATOR)) {
                            // The cursor line is not written to the file. If a response holds
                            // several cursor lines, only the last one is kept.
                            nextCursor = line;
                            continue;
                        }
                        // ファイル出力
                        try {
                            writer.write(line);
                            writer.write('\n');
                        } catch (IOException e) {
                            throw new IllegalStateException("ファイル出力エラーです。", e);
                        }
                    }
                    reader.close();
                } catch (HttpException e) {
                    throw new IllegalStateException("プロトコルエラーです。", e);
                } catch (IOException e) {
                    throw new IllegalStateException("通信エラーです。", e);
                } finally {
                    if (method != null) {
                        // Releases the connection on success and on every exception, because each
                        // page uses a new client and method.
                        method.releaseConnection();
                    }
                }
                // No cursor line in the response means this was the last page.
                if (nextCursor == null) {
                    break;
                }
                // カーソル行のタブ以降をカーソル値とする
                cursor = nextCursor.substring(nextCursor.indexOf('\t') + 1);
            }
        } finally {
            // 例外時もファイルを閉じ、出力済みのデータを書き出す
            try {
                writer.close();
            } catch (IOException e) {
                throw new IllegalStateException("ファイル出力エラーです。", e);
            }
        }
        log("Kind:" + kind + "を" + count + "件取得しました。");
    }

    /**
     * Kindのバックアップファイルを作業ディレクトリ内に決定します。
     * @param kind Kind名
     * @return バックアップファイル
     * @throws IOException 作業ディレクトリ外を指す場合
     */
    private File backupFile(String kind) throws IOException {
        // Canonical paths resolve "..", ".", and symbolic links, so the prefix test below compares
        // real locations.
        File baseDir = new File(".").getCanonicalFile();
        File file = new File(baseDir, kind + BACKUP_FILE_SUFFIX).getCanonicalFile();
        // The trailing separator stops a sibling directory such as /work2 from matching base
        // /work. A kind of "../x" resolves outside the base and is rejected. A kind of "a/b" maps
        // to /work/a/b.txt and is accepted.
        if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("作業ディレクトリ外のファイルです。" + kind);
        }
        return file;
    }

    /**
     * UTF-8でURLエンコードします。
     * @param uri エンコード対象文字列
     * @return エンコード後文字列
     */
    private String encode(String uri) {
        try {
            // Encodes spaces as "+" and non-ASCII characters as UTF-8 percent escapes, the form
            // expected in a query string.
            return URLEncoder.encode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Returns the input unencoded if UTF-8 is reported as unsupported.
            return uri;
        }
    }

    /**
     * ログ出力します。
     * @param message メッセージ
     */
    private void log(String message) {
        System.out.println(message);
    }

    /**
     * バックアップ対象Kindを読み込みます。
     */
    private void loadKinds() {
        // The value 1 only marks the request as a kind-list query. Kind and cursor parameters are
        // not sent.
        String url = servletUrl + "?" + KIND_GET_PARAM_NAME + "=1";
        HttpClient client = new HttpClient();
        GetMethod method = null;
        String line;
        try {
            method = new GetMethod(url);
            // 取得実行
            int status = client.executeMethod(method);
            if (status != 200) {
                throw new IllegalStateException("Kind取得時のエラーです。status:" + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8"));
            // Replaces any given kind list with the server's list. One name is read per response
            // line.
            kinds = new LinkedList<String>();
            while ((line = reader.readLine()) != null) {
                // Skips names starting with "__", which the servlet is expected to use for system
                // kinds, so they are never backed up.
                if (!line.startsWith(GAE_SYSTEM_KIND_PREFIX)) {
                    kinds.add(line);
                }
            }
            reader.close();
        } catch (HttpException e) {
            throw new IllegalStateException("プロトコルエラーです。", e);
        } catch (IOException e) {
            throw new IllegalStateException("通信エラーです。", e);
        } finally {
            if (method != null) {
                method.releaseConnection();
            }
        }
        
    }
    
}
