/*
 * Stand-in for the web app's server (the backend on app-one.example, which can't be had here).
 * It serves only what GroupLocService calls: POST .../post with the text/plain JSON body
 * {"t":"grp","code":..,"tok":..,"pos":[lat,lng,bearing,km/h] or 0}. Each post is printed, and the
 * answer is {"ok":true}, or {"ok":false,"why":"over"} for a group code given as ended on the
 * command line. A body that is not that JSON gets 400.
 *
 *   java stubs/WebAppServer.java PORT [ENDED_CODE...]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebAppServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Set<String> ended = Set.copyOf(List.of(args).subList(1, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/post")) {
                    answer(ex, 404, "{\"ok\":false,\"why\":\"notfound\"}");
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<?, ?> post;
                try {
                    post = (Map<?, ?>) new Json(body).whole();
                } catch (RuntimeException e) {
                    post = null;
                }
                if (post == null || !"grp".equals(post.get("t")) || !(post.get("code") instanceof String code)
                        || !(post.get("tok") instanceof String tok) || !validPos(post.get("pos"))) {
                    System.out.println("bad post: " + body);
                    answer(ex, 400, "{\"ok\":false,\"why\":\"bad\"}");
                    return;
                }
                Object pos = post.get("pos");
                System.out.println("post " + ex.getRequestURI().getPath() + " code=" + code + " tok=" + tok + " pos=" + (pos instanceof List ? pos : "off"));
                answer(ex, 200, ended.contains(code) ? "{\"ok\":false,\"why\":\"over\"}" : "{\"ok\":true}");
            }
        });
        server.start();
        System.out.println("web app stand-in on http://127.0.0.1:" + port + "/ (ended: " + ended + ")");
    }

    /** pos is 0 (sharing off) or four numbers. */
    static boolean validPos(Object pos) {
        if (pos instanceof Double d) return d == 0;
        return pos instanceof List<?> l && l.size() == 4 && l.stream().allMatch(n -> n instanceof Double);
    }

    static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object whole() {
            Object v = value();
            space();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        void expect(char c) {
            space();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c);
            i++;
        }

        Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("end of text");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; space();
                if (s.charAt(i) == '}') { i++; return m; }
                do { space(); String k = string(); expect(':'); m.put(k, value()); space(); }
                while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected }");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; space();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); space(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ]");
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(start, i));
        }

        String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("expected string");
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        default -> b.append(c);
                    }
                } else b.append(c);
            }
            i++;
            return b.toString();
        }
    }
}
