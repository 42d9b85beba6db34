/*
 * Adds the current trace id as a header, under the configured trace key, to each outgoing
 * RestTemplate request, then passes the request on down the chain so the id travels with it.
 */
package com.github.welrarex.sword.spring.http;

import com.github.welrarex.Constants;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class SpringRestTemplateTraceIdInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

        String traceId = Constants.Contexts.currentTraceId();
        final HttpHeaders headers = request.getHeaders();
        // HttpHeaders.add appends, so a header of the same name that is already present keeps its
        // value and gains this one as well.
        headers.add(Constants.Contexts.getTraceKey(), traceId);
        return execution.execute(request, body);

    }

}
