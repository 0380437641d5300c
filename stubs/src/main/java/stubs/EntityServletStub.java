/*
 * これはGoogle App Engineアプリケーションのサーブレットの代役（スタブ）です。
 * EntityBackupとEntityRestoreが呼ぶサーブレットに代わり、メモリ上のストアで応答します。
 * プログラム本体には含まれません。
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Kindの一覧、エンティティの取得・削除・保存に応答するサーブレットの代役です。
 * どのパスでも同じように応答します。
 */
public class EntityServletStub implements HttpHandler {
    // 既定のポート番号
    private static final int DEFAULT_PORT = 8080;
    // 待ち受けアドレス
    private static final String LISTEN_ADDRESS = "127.0.0.1";
    // キー行の先頭文字列
    private static final String KEY_INDICATOR = "__key__";
    // 次の取得カーソル指示文の先頭文字列
    private static final String CURSOR_INDICATOR = "__cursor__";
    // パラメータKindの名称
    private static final String KIND_PARAM_NAME = "kind";
    // パラメータCursorの名称
    private static final String CURSOR_PARAM_NAME = "cursor";
    // パラメータKind取得の名称
    private static final String KIND_GET_PARAM_NAME = "getKind";
    // パラメータKind削除の名称
    private static final String KIND_DELETE_PARAM_NAME = "deleteKind";
    // パラメータデータの名称
    private static final String DATA_PARAM_NAME = "data";
    // マルチパートのContent-Type
    private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
    // 1回に取得・削除する最大件数
    private static final int PAGE_SIZE = 100;
    // 1回に保存できる最大件数（App Engineのバッチputの上限）
    private static final int MAX_PUT_COUNT = 500;
    // 文字コード
    private static final String ENCODING = "UTF-8";
    // App Engineと同じく、数値IDを数値順に、名前をその後に文字列順に並べます。
    private static final Comparator<String> KEY_ORDER = Comparator
            .comparing((String key) -> key.matches(".*\t\\d+") ? key.length() : Integer.MAX_VALUE)
            .thenComparing(Comparator.naturalOrder());
    // Kindごとのエンティティ（キー行からエンティティ文字列へ）
    private final Map<String, TreeMap<String, String>> store = new TreeMap<>();

    /**
     * スタブを起動します。
     * @param args 引数（第1引数にポート番号を指定します。省略時は8080です。）
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(new EntityServletStub(), port);
        log("次のアドレスで待ち受けます。" + server.getAddress());
    }

    /**
     * 127.0.0.1の指定ポートで待ち受けを開始します。
     * @param stub 応答するスタブ
     * @param port ポート番号（0の場合は空いているポート）
     * @return 開始したサーバ
     */
    public static HttpServer start(EntityServletStub stub, int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(LISTEN_ADDRESS, port), 0);
            server.createContext("/", stub);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("待ち受けを開始できません。", e);
        }
    }

    /**
     * リクエストに応答します。
     * @param exchange リクエストとレスポンス
     */
    public void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        StringBuilder body = new StringBuilder();
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                String data = readData(exchange);
                if (data != null) {
                    status = put(data) ? 200 : 500;
                }
            } else if (query.containsKey(KIND_GET_PARAM_NAME)) {
                status = 200;
                for (String kind : kinds()) {
                    body.append(kind).append('\n');
                }
            } else if (query.containsKey(KIND_PARAM_NAME)) {
                List<String> entities = entities(query.get(KIND_PARAM_NAME));
                int from = Integer.parseInt(query.getOrDefault(CURSOR_PARAM_NAME, "0"));
                int to = Math.min(from + PAGE_SIZE, entities.size());
                status = entities.isEmpty() ? 404 : 200;
                for (String entity : entities.subList(Math.min(from, to), to)) {
                    body.append(entity);
                }
                if (to < entities.size()) {
                    body.append(CURSOR_INDICATOR).append('\t').append(to).append('\n');
                }
            } else if (query.containsKey(KIND_DELETE_PARAM_NAME)) {
                status = delete(query.get(KIND_DELETE_PARAM_NAME)) ? 200 : 404;
            }
        } catch (RuntimeException e) {
            log("不正なリクエストです。" + e);
            status = 400;
            body.setLength(0);
        }
        byte[] bytes = body.toString().getBytes(ENCODING);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + ENCODING);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * テキストをキー行ごとのエンティティに分け、Kindごとに保存します。同じキー行のエンティティは置き換えます。
     * @param text エンティティを並べたテキスト
     * @return 件数が上限を超え、何も保存しなかった場合にfalseを返します。
     */
    public synchronized boolean put(String text) {
        List<String> entities = new ArrayList<>();
        for (String entity : text.split("(?m)(?=^" + KEY_INDICATOR + ")")) {
            if (entity.startsWith(KEY_INDICATOR)) {
                entities.add(entity);
            }
        }
        if (entities.size() > MAX_PUT_COUNT) {
            return false;
        }
        for (String entity : entities) {
            String key = entity.split("\n", 2)[0];
            store.computeIfAbsent(key.split("\t")[1], kind -> new TreeMap<>(KEY_ORDER)).put(key, entity);
        }
        return true;
    }

    /**
     * Kindのエンティティをキー順に返します。
     * @param kind Kind名
     * @return エンティティ文字列のリスト（無い場合は空）
     */
    public synchronized List<String> entities(String kind) {
        return new ArrayList<>(store.getOrDefault(kind, new TreeMap<>()).values());
    }

    /**
     * エンティティを持つKindの名称を返します。
     * @return Kind名のリスト
     */
    private synchronized List<String> kinds() {
        return new ArrayList<>(store.keySet());
    }

    /**
     * Kindのエンティティを先頭から最大100件削除します。
     * @param kind Kind名
     * @return 削除した場合にtrueを返します。
     */
    private synchronized boolean delete(String kind) {
        TreeMap<String, String> entities = store.get(kind);
        if (entities == null) {
            return false;
        }
        Iterator<String> keys = entities.keySet().iterator();
        for (int i = 0; i < PAGE_SIZE && keys.hasNext(); i++) {
            keys.next();
            keys.remove();
        }
        if (entities.isEmpty()) {
            store.remove(kind);
        }
        return true;
    }

    /**
     * POSTされたパラメータdataを、URLエンコード形式またはマルチパート形式のボディから読み取ります。
     * @param exchange リクエスト
     * @return dataの値（無い場合はnull）
     */
    private String readData(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // バイト列をそのまま文字に写し、区切りを探した後でUTF-8として読み直す
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (contentType == null || !contentType.startsWith(MULTIPART_CONTENT_TYPE)) {
            return parse(body).get(DATA_PARAM_NAME);
        }
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        int start = body.indexOf("name=\"" + DATA_PARAM_NAME + "\"");
        if (start < 0) {
            return null;
        }
        start = body.indexOf("\r\n\r\n", start) + "\r\n\r\n".length();
        String part = body.substring(start, body.indexOf(delimiter, start));
        return new String(part.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * URLエンコード形式のパラメータを読み取ります。
     * @param form パラメータ文字列（nullの場合は空）
     * @return パラメータ名から値へのマップ
     */
    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], ENCODING),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], ENCODING) : "");
            }
        }
        return params;
    }

    /**
     * ログ出力します。
     * @param message メッセージ
     */
    private static void log(String message) {
        System.out.println(message);
    }
}
