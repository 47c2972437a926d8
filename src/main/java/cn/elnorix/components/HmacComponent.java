/*
 * Computes an HMAC-SHA256 of UTF-8 data under a UTF-8 key and returns the digest as lowercase hex,
 * which the signature test compares against a fixed 64-character value.
 */
package cn.elnorix.components;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

@Component
public class HmacComponent {

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * HMAC-SHA256 签名，UTF-8 编码，返回十六进制字符串
     *
     * @param key  加密字符串
     * @param data 签名内容
     */
    public String calculate(String key, String data) throws Exception {
        // A new Mac for each call, because Mac instances hold state and are not meant to be shared
        // between threads.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
