/*
 * Runtime exception that Spring MVC turns into a 401 when it escapes a handler or interceptor; its
 * message is the reason.
 */
package com.synefen.saas.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 未授权(401)
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class SaasUnAuthorizeException extends RuntimeException {

    public SaasUnAuthorizeException(String message) {
        super(message);
    }
}
