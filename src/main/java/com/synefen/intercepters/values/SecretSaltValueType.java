/*
 * Holds one client's signing settings: the secret, the extra text appended to the timestamp before
 * signing, and the allowed resources as a comma-separated list of path prefixes. create builds an
 * instance from the three values. isAllowedResource matches a request URI against the prefixes,
 * and equals and hashCode compare all three fields.
 */
package com.synefen.intercepters.values;

import cn.elnorix.common.util.StringUtil;

import com.synefen.saas.core.ValueType;

import java.util.Arrays;

public class SecretSaltValueType extends ValueType {


    private String secret;
    private String dataToSign;
    private String resource;

    public static SecretSaltValueType create(String secret, String dataToSign, String resource) {
        final SecretSaltValueType valueType = new SecretSaltValueType();
        valueType.setSecret(secret);
        valueType.setDataToSign(dataToSign);
        valueType.setResource(resource);
        return valueType;
    }

    /**
     * 判断是否是允许访问的资源
     */
    public boolean isAllowedResource(String requestUrl) {
        // A blank resource or "*" allows every URL.
        if (StringUtil.isBlank(getResource()) || "*".equals(getResource()))
            return true;
        else return Arrays.stream(getResource().split(",")).anyMatch(item ->
                (requestUrl + "/").startsWith(item.endsWith("/") ? item : item + "/"));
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

    public void setSecret(final String secret) {
        this.secret = secret;
    }

    public void setDataToSign(final String dataToSign) {
        this.dataToSign = dataToSign;
    }

    public void setResource(final String resource) {
        this.resource = resource;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SecretSaltValueType)) return false;
        final SecretSaltValueType other = (SecretSaltValueType) o;
        // canEqual keeps equals symmetric if a subclass overrides it.
        if (!other.canEqual(this)) return false;
        final Object thisSecret = this.getSecret();
        final Object otherSecret = other.getSecret();
        if (thisSecret == null ? otherSecret != null : !thisSecret.equals(otherSecret)) return false;
        final Object thisDataToSign = this.getDataToSign();
        final Object otherDataToSign = other.getDataToSign();
        if (thisDataToSign == null ? otherDataToSign != null : !thisDataToSign.equals(otherDataToSign))
            return false;
        final Object thisResource = this.getResource();
        final Object otherResource = other.getResource();
        if (thisResource == null ? otherResource != null : !thisResource.equals(otherResource)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SecretSaltValueType;
    }

    public int hashCode() {
        // The multiplier 59 and the value 43 for null fields keep hashCode consistent with equals
        // over the same three fields.
        final int PRIME = 59;
        int result = 1;
        final Object secret = this.getSecret();
        result = result * PRIME + (secret == null ? 43 : secret.hashCode());
        final Object dataToSign = this.getDataToSign();
        result = result * PRIME + (dataToSign == null ? 43 : dataToSign.hashCode());
        final Object resource = this.getResource();
        result = result * PRIME + (resource == null ? 43 : resource.hashCode());
        return result;
    }

    public String toString() {
        return "SecretSaltValueType(secret=" + this.getSecret() + ", dataToSign=" + this.getDataToSign() + ", resource=" + this.getResource() + ")";
    }
}
