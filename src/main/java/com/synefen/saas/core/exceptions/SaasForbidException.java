/*
 * Runtime exception that Spring MVC turns into a 403 when it escapes a handler or interceptor; its
 * message is the reason.
 */
package com.synefen.saas.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 禁止访问(403)
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class SaasForbidException extends RuntimeException {

    public SaasForbidException(String message) {
        super(message);
    }
}
