/*
 * JPA entity for a row of hmac_auth, holding a client's signing secret, the text it signs, its
 * allowed resources and an optional expiry. Only the secret, the signed text and the resources can
 * be read, plus an expiry check.
 */
package com.synefen.saas.domains.entities;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * HMAC 客户端密钥
 */
@Entity
@Table(name = "hmac_auth")
public class HmacAuthEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String clientId;
    private String secret;
    private String dataToSign;
    private String resource;
    private LocalDateTime expireTime;

    /**
     * 是否已过期，未设置过期时间则永不过期
     */
    public boolean isExpired() {
        // isBefore is strict, so an expiry exactly equal to now still counts as valid.
        return expireTime != null && expireTime.isBefore(LocalDateTime.now());
    }

    public String getSecret() {
        return secret;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public String getResource() {
        return resource;
    }
}
