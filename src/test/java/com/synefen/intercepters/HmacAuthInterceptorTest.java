/*
 * Integration tests that boot the whole application with a replaced test database and an
 * in-process Redis mock, insert HMAC clients through JDBC, and send signed and unsigned requests
 * through MockMvc. A request is signed by HMAC-ing the timestamp, a '#' and the client's
 * data_to_sign with its secret. Client id, timestamp and hex signature are then sent as x-
 * headers. The tests pin down the refusal status and reason for each failing check, the format of
 * the cached key in Redis, and the resource allow-list rules.
 */
package com.synefen.intercepters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.elnorix.components.HmacComponent;

import com.github.fppt.jedismock.RedisServer;
import com.synefen.intercepters.values.SecretSaltValueType;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.protocol.ProtocolVersion;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.data.redis.LettuceClientConfigurationBuilderCustomizer;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
class HmacAuthInterceptorTest {

    /**
     * Static so it can be started in the property source method, before the application context
     * connects to Redis.
     */
    private static final RedisServer REDIS = RedisServer.newRedisServer();
    /**
     * Expected body of /hello.txt as UTF-8 bytes, used to check both the content and its
     * byte-based length.
     */
    private static final byte[] HELLO = "你好，世界".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Autowired
    private HmacComponent hmacComponent;

    @DynamicPropertySource
    static void redisProperties(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the context is created; the port the mock is bound to is then registered as
        // spring.redis.port.
        REDIS.start();
        registry.add("spring.redis.port", REDIS::getBindPort);
    }

    /** jedis-mock 不支持 HELLO 3 */
    @TestConfiguration
    static class Resp2Configuration {
        @Bean
        LettuceClientConfigurationBuilderCustomizer resp2() {
            return builder -> builder.clientOptions(ClientOptions.builder().protocolVersion(ProtocolVersion.RESP2).build());
        }
    }

    @Test
    void signedRequestIsServedThenFromTheKeyCachedForAnHour() throws Exception {
        // A null expiry means the key never expires, and /hello.txt is the only allowed resource.
        addClient("c-ok", "s-ok", "/hello.txt", null);
        MockHttpServletResponse response = mockMvc.perform(signed("/hello.txt", "c-ok", "s-ok")).andReturn().getResponse();

        assertEquals(200, response.getStatus());
        assertArrayEquals(HELLO, response.getContentAsByteArray());
        assertEquals(HELLO.length, response.getContentLength());
        // The first request misses the cache, loads the row and stores the secret, the signed text
        // and the resources as JSON under a key built from the client id.
        assertEquals("{\"secret\":\"s-ok\",\"dataToSign\":\"data-c-ok\",\"resource\":\"/hello.txt\"}",
                redisTemplate.opsForValue().get("com:bcx:hmac:c-ok"));
        long ttl = redisTemplate.getExpire("com:bcx:hmac:c-ok");
        // The cached key must live for about one hour, with between 3500 and 3600 seconds
        // remaining.
        assertTrue(ttl > 3500 && ttl <= 3600, "ttl=" + ttl);

        // With the row deleted, a second success shows that the key now comes from Redis and not
        // from the database.
        jdbcTemplate.update("delete from hmac_auth where client_id = ?", "c-ok");
        assertEquals(200, mockMvc.perform(signed("/hello.txt", "c-ok", "s-ok")).andReturn().getResponse().getStatus());
    }

    @Test
    void refusedRequestsGetTheirStatusAndReason() throws Exception {
        addClient("c-refused", "s-refused", "/hello.txt", null);
        // A blank resource allows every path, so an expiry one second in the past is the only
        // reason this client fails.
        addClient("c-expired", "s-expired", "", new Timestamp(System.currentTimeMillis() - 1000));
        // 8 * 86400000 ms is eight days (691,200,000 ms), formatted as a well-formed timestamp so
        // that only its age is wrong.
        String eightDaysAgo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 8 * 86400000L));

        // A request with no headers at all must fail the required-header check first.
        assertRefused(get("/hello.txt"), 401, "必填");
        // A dash-separated date does not fit yyyyMMddHHmmss, so parsing the timestamp fails.
        assertRefused(get("/hello.txt").header("x-client-id", "c-refused").header("x-signature", "x")
                .header("x-timestamp", "2026-12-17"), 401, "无效的x-timestamp格式");
        assertRefused(get("/hello.txt").header("x-client-id", "c-refused").header("x-signature", "x")
                .header("x-timestamp", eightDaysAgo), 401, "请求已过期");
        // An unknown client id finds no row and no cached key.
        assertRefused(signed("/hello.txt", "c-unknown", "s"), 401, "密钥无效");
        assertRefused(signed("/hello.txt", "c-expired", "s-expired"), 401, "密钥已过期");
        // A valid signature on a path outside the allow list gives 403, and the reason names the
        // path.
        assertRefused(signed("/other.txt", "c-refused", "s-refused"), 403, "/other.txt");
        // Signing with the wrong secret passes every earlier check and fails only the signature
        // comparison.
        assertRefused(signed("/hello.txt", "c-refused", "s-wrong"), 401, "x-signature签名内容无效");
    }

    /**
     * Checks that the signature is the full lowercase hex digest, 64 characters for 32 bytes.
     */
    @Test
    void signatureIsHexHmacSha256() throws Exception {
        // RFC 4231 test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                hmacComponent.calculate("Jefe", "what do ya want for nothing?"));
    }

    @Test
    void resourceAllowList() {
        // A blank list and '*' both allow any path.
        assertTrue(SecretSaltValueType.create("s", "d", " ").isAllowedResource("/any"));
        assertTrue(SecretSaltValueType.create("s", "d", "*").isAllowedResource("/any"));
        SecretSaltValueType listed = SecretSaltValueType.create("s", "d", "/a,/b");
        // Entries match at the start of the path, so /b matches /b/1 but not /api/b/1.
        assertTrue(listed.isAllowedResource("/b/1"));
        assertFalse(listed.isAllowedResource("/api/b/1"));
    }

    /**
     * Inserts straight into the table without going through JPA; data_to_sign is always 'data-'
     * plus the client id, which signed() relies on.
     */
    private void addClient(String clientId, String secret, String resource, Timestamp expireTime) {
        jdbcTemplate.update("insert into hmac_auth (client_id, secret, data_to_sign, resource, expire_time) values (?, ?, ?, ?, ?)",
                clientId, secret, "data-" + clientId, resource, expireTime);
    }

    private MockHttpServletRequestBuilder signed(String path, String clientId, String secret) throws Exception {
        // Current time to the second, so the request is fresh; for c-ok, for example, the signed
        // text is this timestamp followed by #data-c-ok.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return get(path).header("x-client-id", clientId).header("x-timestamp", timestamp)
                .header("x-signature", hmacComponent.calculate(secret, timestamp + "#data-" + clientId));
    }

    private void assertRefused(MockHttpServletRequestBuilder request, int status, String reason) throws Exception {
        MvcResult result = mockMvc.perform(request).andReturn();
        // When an exception resolver handled the refusal, the exception's message is the reason;
        // otherwise it is the error message set on the response.
        String message = result.getResolvedException() == null
                ? result.getResponse().getErrorMessage() : result.getResolvedException().getMessage();
        assertEquals(status, result.getResponse().getStatus(), message);
        assertTrue(message.contains(reason), message);
    }
}
