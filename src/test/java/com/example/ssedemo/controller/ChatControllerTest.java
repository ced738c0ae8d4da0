/*
 * Tests the chat streaming endpoint end to end against a fake OpenAI-compatible model server on a
 * loopback port. The fake server records each request body and answers with the status the running
 * test sets. It then streams four content chunks and a done marker. The two tests share the server
 * and its static fields, so each test sets status before it sends its request.
 */
package com.example.ssedemo.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.FluxExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ChatControllerTest {

    private static HttpServer model;
    /**
     * The server's handler thread reads status and writes request, and the test thread uses them
     * too; volatile makes each side's writes visible to the other.
     */
    private static volatile int status;
    private static volatile String request;

    @Autowired
    private WebTestClient client;

    /** A fake model on loopback: the status set, with a streamed reply in chunks, one blank. */
    @BeforeAll
    static void startModel() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        model = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        model.createContext("/v1/chat/completions", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            // A length of 0 sends the body chunked, so chunks go out as they are written.
            exchange.sendResponseHeaders(status, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The empty and the single-space chunks are the ones the first test expects to
                // yield no event.
                for (String content : List.of("", "Hello", " ", " world")) {
                    out.write(("data: {\"choices\":[{\"delta\":{\"content\":\"" + content + "\"}}]}\n\n")
                        .getBytes(StandardCharsets.UTF_8));
                }
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        model.start();
    }

    @DynamicPropertySource
    static void modelServer(DynamicPropertyRegistry registry) {
        registry.add("OPENAI_API_KEY", () -> "test");
        // The supplier runs only when the property is resolved, so it reads the port of the server
        // that startModel has already created.
        registry.add("OPENAI_BASE_URL", () -> "http://localhost:" + model.getAddress().getPort());
    }

    @Test
    void streamsOneMessageEventPerNonBlankChunk() {
        status = 200;
        FluxExchangeResult<ServerSentEvent<Map<String, Object>>> result = stream("hi there");

        assertThat(request).contains("\"hi there\"");
        assertThat(result.getResponseHeaders().getCacheControl()).isEqualTo("no-cache");
        assertThat(result.getResponseHeaders().getFirst("X-Accel-Buffering")).isEqualTo("no");
        // Each event is rendered as "event type content", so the " world" chunk shows as two
        // spaces after "token".
        assertThat(result.getResponseBody().collectList().block())
            .extracting(event -> event.event() + " " + event.data().get("type") + " " + event.data().get("content"))
            .containsExactly("message token Hello", "message token  world");
    }

    @Test
    void endsWithOneErrorEventWhenTheModelFails() {
        // The endpoint still answers 200 here, because stream checks for that status, and the
        // model failure shows up only as an event.
        status = 500;
        List<ServerSentEvent<Map<String, Object>>> events = stream("hi").getResponseBody().collectList().block();

        assertThat(events).extracting(ServerSentEvent::event).containsExactly("error");
        assertThat(events.get(0).data().get("content")).asString().startsWith("InternalServerError: 500");
    }

    /**
     * The URI template encodes the message, which lets "hi there" carry its space.
     */
    private FluxExchangeResult<ServerSentEvent<Map<String, Object>>> stream(String message) {
        return client.get().uri("/chat/stream?message={message}", message)
            .exchange()
            .expectStatus().isOk()
            .returnResult(new ParameterizedTypeReference<>() { });
    }
}
