/*
 * Authenticates Spring MVC requests by HMAC signature before they reach a handler. preHandle
 * requires the x-client-id, x-signature and x-timestamp headers and a timestamp within one week of
 * server time. It then has getSecretSalt load the client's secret, signing text and allowed
 * resources and check the URI against them. Last, it compares the header signature with one
 * computed over "timestamp#dataToSign". Header and signature failures send 401 and return false,
 * while lookup failures throw SaasUnAuthorizeException or SaasForbidException.
 */
package com.synefen.intercepters;

import cn.elnorix.components.HmacComponent;

import com.synefen.intercepters.values.SecretSaltValueType;
import com.synefen.saas.core.components.JsonProvider;
import com.synefen.saas.core.exceptions.SaasForbidException;
import com.synefen.saas.core.exceptions.SaasUnAuthorizeException;
import com.synefen.saas.domains.entities.HmacAuthEntity;
import com.synefen.saas.domains.repositories.HmacAuthRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class HmacAuthInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(HmacAuthInterceptor.class);
    private final HmacAuthRepository hmacAuthRepository;
    private final StringRedisTemplate redisTemplate;
    private final JsonProvider jsonProvider;
    private final HmacComponent hmacComponent;
    /**
     * 7 days × 24 h × 3600 s × 1000 ms = 604800000 ms, applied in either direction from the
     * current time.
     */
    private static final long MAX_TIME_DIFF = 604800000L;//请求有效期(毫秒)，1周

    public HmacAuthInterceptor(HmacAuthRepository hmacAuthRepository, StringRedisTemplate redisTemplate, JsonProvider jsonProvider, HmacComponent hmacComponent) {
        this.hmacAuthRepository = hmacAuthRepository;
        this.redisTemplate = redisTemplate;
        this.jsonProvider = jsonProvider;
        this.hmacComponent = hmacComponent;
    }


    /**
     * 在业务处理器处理请求之前被调用
     */
    @Override
    public boolean preHandle(HttpServletRequest request
            , HttpServletResponse response, Object handler)
            throws Exception {

        //验证逻辑
        String clientId = null;
        String signature = null;
        String timestampStr = null;

        try {
            clientId = request.getHeader("x-client-id");
            signature = request.getHeader("x-signature");
            timestampStr = request.getHeader("x-timestamp");

            // A request lacking any one of the three headers is rejected before any parsing or
            // lookup.
            if (clientId == null || signature == null || timestampStr == null) {
                response.sendError(HttpStatus.UNAUTHORIZED.value(), "x-client-Id;x-signature;x-timestamp 是必填的");
                return false;
            }

            // 验证时间戳格式和有效性
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            long timestamp;
            try {
                // The parsed number is discarded; the call only rejects non-numeric text, because
                // DateFormat.parse can stop early and ignore trailing characters.
                Long.parseLong(timestampStr);
                timestamp = dateFormat.parse(timestampStr).getTime();
            } catch (NumberFormatException | ParseException e) {
                response.sendError(HttpStatus.UNAUTHORIZED.value(), "无效的x-timestamp格式");
                return false;
            }

            // 检查请求是否过期
            long currentTime = new Date().getTime();
            // Math.abs means timestamps more than a week in the future fail the same way as old
            // ones; parsing uses the server's default time zone.
            if (Math.abs(currentTime - timestamp) > MAX_TIME_DIFF) {
                response.sendError(HttpStatus.UNAUTHORIZED.value(), "请求已过期");
                return false;
            }

            //获取密钥
            var saltValue = this.getSecretSalt(clientId, request.getRequestURI());
            //验证签名
            String data = String.format("%s#%s", timestampStr, saltValue.getDataToSign());

            String computedSignature = calculateHmac(saltValue.getSecret(), data);

            // Case differences between the sent and computed signature are ignored.
            if (!signature.equalsIgnoreCase(computedSignature)) {
                response.sendError(HttpStatus.UNAUTHORIZED.value(), "x-signature签名内容无效");
                return false;
            }


            // The interface default returns true, letting the request proceed.
            return HandlerInterceptor.super.preHandle(request, response, handler);
        } catch (Exception e) {
            logger.error("回调请求发生异常(clientId={},signature={},timestampStr={}):url={}",
                    clientId, signature, timestampStr, request, e);
            throw e;
        }
    }

    /**
     * Looks up the client's signing settings in Redis under a per-client key, falling back to the
     * repository on a miss. A fetched entity is rejected if missing or expired, otherwise cached
     * as JSON for one hour. Expiry is checked only on a miss, so a cached entry is served for up
     * to the hour's TTL. Both paths end with the same resource check against the request URI.
     */
    private SecretSaltValueType getSecretSalt(String clientId, String url) {
        final String cacheKey = String.format("com:bcx:hmac:%s", clientId);

        final var secretValueString = redisTemplate.opsForValue().get(cacheKey);
        final var saltValue = jsonProvider.getData(secretValueString, SecretSaltValueType.class);

        // A null parse result is treated as a cache miss.
        if (saltValue == null) {
            var hmacAuthEntity = hmacAuthRepository.findByClientId(clientId);
            if (hmacAuthEntity == null) {
                throw new SaasUnAuthorizeException("密钥无效");
            }

            //判断是否过期
            if (hmacAuthEntity.isExpired()) {
                throw new SaasUnAuthorizeException("密钥已过期");
            }

            final var newSaltValue = SecretSaltValueType.create(hmacAuthEntity.getSecret(),
                    hmacAuthEntity.getDataToSign(),
                    hmacAuthEntity.getResource());


            final var newSecretValueString = jsonProvider.getJson(newSaltValue);
            // The entry is cached before the resource check, so a forbidden request still fills
            // the cache for later requests.
            redisTemplate.opsForValue().set(cacheKey, newSecretValueString, Duration.of(1, ChronoUnit.HOURS));

            if (newSaltValue.isAllowedResource(url))
                return newSaltValue;
            else {
                throw new SaasForbidException(String.format("该授权码不允许访问此资源:%s, 请检查后重试", url));
            }
        }

        if (saltValue.isAllowedResource(url))
            return saltValue;
        else throw new SaasForbidException(String.format("该授权码不允许访问此资源:%s, 请检查后重试", url));
    }

    /**
     * 计算签名
     *
     * @param key  加密字符串
     * @param data 签名内容
     */
    public String calculateHmac(String key, String data) throws Exception {
        // The key is the client secret; the HMAC algorithm and output format are whatever
        // HmacComponent provides.
        return hmacComponent.calculate(key, data);
    }
}
