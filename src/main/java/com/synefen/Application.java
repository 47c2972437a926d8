/*
 * Boots the Spring application and scans both package roots so that components from each, such as
 * the HMAC calculator and the JSON provider, are found. It also wires the request pipeline: the
 * multi-language filter runs on every request, and an HMAC signature interceptor is registered for
 * MVC handling.
 */
package com.synefen;

import cn.elnorix.components.HmacComponent;
import cn.elnorix.runtime.common.filter.MultiLanguageFilter;

import com.synefen.intercepters.HmacAuthInterceptor;
import com.synefen.saas.core.components.JsonProvider;
import com.synefen.saas.domains.repositories.HmacAuthRepository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication(scanBasePackages = {"com.synefen", "cn.elnorix"})
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * 除 /error 外的所有请求都要经过 HMAC 签名验证
     */
    @Bean
    public WebMvcConfigurer hmacAuthConfigurer(HmacAuthRepository hmacAuthRepository, StringRedisTemplate redisTemplate,
                                               JsonProvider jsonProvider, HmacComponent hmacComponent) {
        // A single interceptor instance, built from the injected repository, Redis template, JSON
        // provider and HMAC calculator, serves every request.
        final var interceptor = new HmacAuthInterceptor(hmacAuthRepository, redisTemplate, jsonProvider, hmacComponent);
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Spring Boot forwards failed requests to /error; excluding that path keeps the
                // forwarded dispatch from being checked for signature headers a second time.
                registry.addInterceptor(interceptor).addPathPatterns("/**").excludePathPatterns("/error");
            }
        };
    }

    /**
     * MultiLanguageFilter 继承了 HttpServlet，不能作为 @Component 注册，否则会被当作 Servlet
     */
    @Bean
    public FilterRegistrationBean<MultiLanguageFilter> multiLanguageFilter() {
        // No URL patterns are set, so the registration maps the filter to all requests.
        return new FilterRegistrationBean<>(new MultiLanguageFilter());
    }
}
