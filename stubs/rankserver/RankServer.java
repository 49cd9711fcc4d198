// Stands in for the game's online rank server on this machine. Run it without compiling:
//   java stubs/rankserver/RankServer.java [port]      (default port 8765, bound to 127.0.0.1)
// It keeps every upload for as long as it runs, one board per game id, ranked by score (highest
// first; equal scores keep upload order), and answers GET /upload?name=&phone=&score= and
// GET /list?page= (both also take size, game, cp and channel) with UTF-8 text: the board's total
// on the first line, then one line per row of the page (upload: the first page) with rank, name
// and score separated by tabs.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {
    record Entry(String name, String phone, int score) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Map<String, List<Entry>> boards = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            StringBuilder out = new StringBuilder();
            int status = 200;
            try {
                int size = Integer.parseInt(query.get("size"));
                int page = path.equals("/list") ? Integer.parseInt(query.get("page")) : 1;
                synchronized (boards) {
                    List<Entry> board = boards.computeIfAbsent(String.valueOf(query.get("game")), game -> new ArrayList<>());
                    if (path.equals("/upload")) {
                        board.add(new Entry(query.get("name").replaceAll("[\t\r\n]", " "), query.get("phone"),
                                Integer.parseInt(query.get("score"))));
                        board.sort(Comparator.comparingInt(Entry::score).reversed());
                    } else if (!path.equals("/list")) {
                        throw new IllegalArgumentException(path);
                    }
                    out.append(board.size()).append('\n');
                    for (int i = (page - 1) * size; i >= 0 && i < Math.min(board.size(), page * size); i++) {
                        out.append(i + 1).append('\t').append(board.get(i).name()).append('\t').append(board.get(i).score()).append('\n');
                    }
                }
            } catch (RuntimeException e) {
                status = 400;
                out.setLength(0);
                out.append(e).append('\n');
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        server.start();
        System.out.println("RankServer on http://127.0.0.1:" + port + "/");
    }
}
