/*
 * Stand-in for an OpenAI-compatible chat model server, for running the service here, where no
 * real one can be had. POST /v1/chat/completions streams back the last user message, word by
 * word. JDK only, not part of the Maven build: java stubs/ChatModelStub.java [port] (default 8000).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatModelStub {

    /** A JSON string (group 1, still escaped), marked as a key by a following colon (group 2), or a brace. */
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(\\s*:)?|[{}]");
    /** One word of an escaped JSON string with the white space around it; escapes hold no spaces. */
    private static final Pattern WORD = Pattern.compile("(?:\\\\[nrt]|\\s)*(?:\\\\[^nrt]|[^\\s\\\\])+(?:\\\\[nrt]|\\s)*");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", ChatModelStub::complete);
        server.start();
        System.out.println("chat model stub on http://localhost:" + port);
    }

    private static void complete(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = null;
        String role = null;
        String content = null;
        String text = "";
        Matcher token = TOKEN.matcher(body);
        while (token.find()) {
            if (token.group(1) == null) {
                // A message object starts or ends: keep its content if a user sent it.
                if ("user".equals(role) && content != null) {
                    text = content;
                }
                role = null;
                content = null;
            } else if (token.group(2) != null) {
                key = token.group(1);
            } else if ("role".equals(key)) {
                role = token.group(1);
            } else if ("content".equals(key)) {
                content = token.group(1);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            send(out, "{\"role\":\"assistant\",\"content\":\"\"}", null);
            Matcher word = WORD.matcher(text);
            while (word.find()) {
                send(out, "{\"content\":\"" + word.group() + "\"}", null);
            }
            send(out, "{}", "\"stop\"");
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(OutputStream out, String delta, String finishReason) throws IOException {
        String chunk = "{\"id\":\"stub\",\"object\":\"chat.completion.chunk\",\"created\":"
            + System.currentTimeMillis() / 1000 + ",\"model\":\"stub\",\"choices\":[{\"index\":0,\"delta\":"
            + delta + ",\"finish_reason\":" + finishReason + "}]}";
        out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
