/*
 * Streams a chat model's reply to HTTP clients as server-sent events. A GET on /chat/stream sends
 * the message as the user prompt through the ChatClient and drops blank chunks. Each remaining
 * chunk becomes a "message" event carrying its type, text and a millisecond timestamp. Any failure
 * becomes one final "error" event.
 */
package com.example.ssedemo.controller;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("/chat")
@CrossOrigin(origins = "*")
public class ChatController {

    private static final Logger log = LoggerFactory.getLogger(ChatController.class);
    private static final String EVENT_MESSAGE = "message";
    private static final String EVENT_ERROR = "error";
    private static final String TYPE_TOKEN = "token";
    private static final String TYPE_ERROR = "error";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TIME = "time";
    private static final String HEADER_NO_CACHE = "no-cache";
    private static final String HEADER_NO_BUFFER = "no";
    private static final String HEADER_X_ACCEL_BUFFERING = "X-Accel-Buffering";
    private static final String LOG_STREAM_STARTED = "流式订阅已开始";
    private static final String LOG_STREAM_COMPLETED = "流式输出完成";

    private final ChatClient chatClient;

    /**
     * One client is built from the injected builder and shared by every request.
     */
    public ChatController(ChatClient.Builder chatClientBuilder) {
        this.chatClient = chatClientBuilder.build();
    }

    /**
     * 使用 Spring AI 流式输出并通过 SSE 返回 token
     */
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<Flux<ServerSentEvent<Map<String, Object>>>> streamChat(@RequestParam String message) {
        log.info("收到流式请求，message={}（模型读取 application.yml）", message);
        // Filtering before map matters because Map.of rejects null values. It also means doOnNext
        // logs only kept tokens, and doOnComplete fires only when the model stream ends without
        // error.
        Flux<ServerSentEvent<Map<String, Object>>> stream = chatClient.prompt()
            .user(message)
            .stream()
            .content()
            .filter(StringUtils::hasText)
            .doOnSubscribe(subscription -> log.info(LOG_STREAM_STARTED))
            .doOnNext(token -> log.info("流式 token={}, time={}", token, now()))
            .doOnComplete(() -> log.info(LOG_STREAM_COMPLETED))
            .map(this::buildTokenEvent)
            .onErrorResume(error -> {
                // Because onErrorResume comes last, it also catches failures raised inside
                // buildTokenEvent.
                log.error("流式输出异常", error);
                // One event is emitted and then the stream completes normally, so the client sees
                // the cause rather than a dropped connection.
                return Flux.just(buildErrorEvent(error));
            });

        return buildSseResponse(stream);
    }

    private ResponseEntity<Flux<ServerSentEvent<Map<String, Object>>>> buildSseResponse(
        Flux<ServerSentEvent<Map<String, Object>>> stream) {
        // Cache-Control no-cache stops intermediaries from storing the stream, and
        // X-Accel-Buffering set to no asks proxies such as nginx to forward each event
        // immediately.
        return ResponseEntity.ok()
            .header(HttpHeaders.CACHE_CONTROL, HEADER_NO_CACHE)
            .header(HEADER_X_ACCEL_BUFFERING, HEADER_NO_BUFFER)
            .body(stream);
    }

    private ServerSentEvent<Map<String, Object>> buildTokenEvent(String token) {
        return ServerSentEvent.<Map<String, Object>>builder()
            .event(EVENT_MESSAGE)
            .data(Map.of(KEY_TYPE, TYPE_TOKEN, KEY_CONTENT, token, KEY_TIME, now()))
            .build();
    }

    private ServerSentEvent<Map<String, Object>> buildErrorEvent(Throwable error) {
        // For example, an IllegalStateException with message "x" yields the content
        // "IllegalStateException: x". A null message concatenates to "null", so Map.of never
        // receives null.
        return ServerSentEvent.<Map<String, Object>>builder()
            .event(EVENT_ERROR)
            .data(Map.of(KEY_TYPE, TYPE_ERROR, KEY_CONTENT, error.getClass().getSimpleName() + ": " + error.getMessage(), KEY_TIME, now()))
            .build();
    }

    /**
     * The log line and the event each call this separately, so their timestamps can differ
     * slightly.
     */
    private long now() {
        return System.currentTimeMillis();
    }
}
