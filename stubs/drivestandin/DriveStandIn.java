// Stand-in for the Google Drive v2 server (a server that can't be had here): an in-process HTTP
// server on a free port of 127.0.0.1 that keeps folders and files in memory and answers the calls
// that the app makes through the Drive client library: listing with a query, get, insert of
// metadata, resumable uploads of new and changed content, and download. Runs and tests start it
// and point the system property drive.root.url at url().
package drivestandin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final int PAGE_SIZE = 50;

    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final HttpServer server;
    private long lastModified;
    private int lastId;

    /** A resumable upload under way: the file it replaces (null for a new one) and its bytes. */
    private static class Upload {
        String fileId;
        File metadata;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private DriveStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        files.put("root", new File().setId("root").setTitle("My Drive").setMimeType(FOLDER)
                .setModifiedDate(nextModifiedDate()));
    }

    public static DriveStandIn start() throws IOException {
        DriveStandIn standIn = new DriveStandIn();
        standIn.server.start();
        return standIn;
    }

    /** The root URL to hand to the Drive client, with its trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token after "Bearer " is accepted here. Drive itself checks the token and
            // answers 401 when it is not valid.
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw new HttpError(401, "Login Required");
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = readAll(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            if (path.startsWith("/download/") && method.equals("GET")) {
                byte[] content = contents.get(path.substring("/download/".length()));
                if (content == null) {
                    throw new HttpError(404, "File not found");
                }
                send(exchange, 200, content);
            } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
                sendJson(exchange, list(query.get("q"), query.get("pageToken")));
            } else if (path.startsWith("/drive/v2/files/") && method.equals("GET")) {
                sendJson(exchange, find(path.substring("/drive/v2/files/".length())));
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                File metadata = json.fromString(new String(body, StandardCharsets.UTF_8), File.class);
                sendJson(exchange, store(null, metadata, FOLDER.equals(metadata.getMimeType()) ? null : new byte[0]));
            } else if (path.startsWith("/upload/drive/v2/files") && query.containsKey("upload_id")) {
                receiveChunk(exchange, query.get("upload_id"), body);
            } else if (path.startsWith("/upload/drive/v2/files") && "resumable".equals(query.get("uploadType"))) {
                Upload upload = new Upload();
                if (path.startsWith("/upload/drive/v2/files/")) {
                    upload.fileId = find(path.substring("/upload/drive/v2/files/".length())).getId();
                }
                upload.metadata = body.length == 0 ? new File()
                        : json.fromString(new String(body, StandardCharsets.UTF_8), File.class);
                String uploadId = newId();
                uploads.put(uploadId, upload);
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
                send(exchange, 200, new byte[0]);
            } else {
                throw new HttpError(400, "Unsupported request " + method + " " + path);
            }
        } catch (HttpError e) {
            String error = "{\"error\":{\"code\":" + e.code + ",\"message\":" + json.toString(e.getMessage()) + "}}";
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            send(exchange, e.code, error.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Appends one chunk; answers 308 with the Range received until the last byte is in. */
    private void receiveChunk(HttpExchange exchange, String uploadId, byte[] body) throws IOException, HttpError {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new HttpError(404, "Upload not found");
        }
        upload.data.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(upload.data.size()) : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > upload.data.size()) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            send(exchange, 308, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        sendJson(exchange, store(upload.fileId, upload.metadata, upload.data.toByteArray()));
    }

    /** Creates a file (fileId null) or changes one; content is null for a folder. */
    private File store(String fileId, File metadata, byte[] content) throws HttpError {
        File file = fileId == null ? new File().setId(newId()) : files.get(fileId);
        if (metadata.getTitle() != null) {
            file.setTitle(metadata.getTitle());
        }
        if (metadata.getMimeType() != null) {
            file.setMimeType(metadata.getMimeType());
        }
        // Parents are set only when a file is created, so a change never moves a file here.
        // Drive's update can change a file's parents.
        if (fileId == null) {
            List<ParentReference> parents = new ArrayList<>();
            for (ParentReference parent : metadata.getParents() == null
                    ? Collections.singletonList(new ParentReference().setId("root")) : metadata.getParents()) {
                parents.add(new ParentReference().setId(find(parent.getId()).getId()));
            }
            file.setParents(parents);
        }
        if (content != null) {
            contents.put(file.getId(), content);
            file.setFileSize((long) content.length);
            file.setDownloadUrl(url() + "download/" + file.getId());
        }
        file.setModifiedDate(nextModifiedDate());
        files.put(file.getId(), file);
        return file;
    }

    private File find(String id) throws HttpError {
        File file = files.get(id);
        if (file == null) {
            throw new HttpError(404, "File not found: " + id);
        }
        return file;
    }

    private FileList list(String q, String pageToken) throws HttpError {
        List<File> matching = new ArrayList<>();
        for (File file : files.values()) {
            if (q == null || matches(file, q)) {
                matching.add(file);
            }
        }
        // The page token is a plain offset into the matching list, and the page size is fixed at
        // 50 because maxResults is never read. Drive's page tokens are opaque and Drive honours
        // maxResults.
        int from = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(from + PAGE_SIZE, matching.size());
        FileList page = new FileList().setItems(new ArrayList<>(matching.subList(from, to)));
        if (to < matching.size()) {
            page.setNextPageToken(String.valueOf(to));
        }
        return page;
    }

    /** q is clauses joined by " and ": 'ID' in parents, trashed=false, mimeType='…', title = '…'. */
    private boolean matches(File file, String q) throws HttpError {
        for (String clause : splitClauses(q)) {
            if (clause.endsWith(" in parents")) {
                String parentId = literal(clause.substring(0, clause.length() - " in parents".length()));
                boolean found = false;
                for (ParentReference parent : file.getParents() == null
                        ? Collections.<ParentReference>emptyList() : file.getParents()) {
                    found |= parent.getId().equals(parentId);
                }
                if (!found) {
                    return false;
                }
            } else if (clause.replace(" ", "").equals("trashed=false")) {
                continue; // nothing is ever trashed here
            } else if (clause.indexOf('=') > 0) {
                String field = clause.substring(0, clause.indexOf('=')).trim();
                String value = literal(clause.substring(clause.indexOf('=') + 1));
                String actual;
                if (field.equals("title")) {
                    actual = file.getTitle();
                } else if (field.equals("mimeType")) {
                    actual = file.getMimeType();
                } else {
                    throw new HttpError(400, "Invalid query field: " + field);
                }
                if (!value.equals(actual)) {
                    return false;
                }
            } else {
                throw new HttpError(400, "Invalid query: " + clause);
            }
        }
        return true;
    }

    private static List<String> splitClauses(String q) {
        List<String> clauses = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && q.startsWith(" and ", i)) {
                clauses.add(q.substring(start, i).trim());
                start = i + " and ".length();
                i = start - 1;
            }
        }
        clauses.add(q.substring(start).trim());
        return clauses;
    }

    /** A quoted string of the query, with \' and \\ unescaped. */
    private static String literal(String quoted) throws HttpError {
        String s = quoted.trim();
        if (s.length() < 2 || s.charAt(0) != '\'' || s.charAt(s.length() - 1) != '\'') {
            throw new HttpError(400, "Invalid query value: " + quoted);
        }
        StringBuilder value = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
            }
            value.append(c);
        }
        return value.toString();
    }

    /**
     * Ids here are short and sequential ("id1", "id2", …). Drive's ids are long opaque strings.
     */
    private String newId() {
        return "id" + (++lastId);
    }

    /** Now, or a millisecond after the last date given out, so that every change shows. */
    private DateTime nextModifiedDate() {
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        return new DateTime(lastModified);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private void sendJson(HttpExchange exchange, Object data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, json.toString(data).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
