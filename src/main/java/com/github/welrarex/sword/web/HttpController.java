/*
 * Base class for web controllers: it gives subclasses the current request and response as injected
 * fields and declares a placeholder GET endpoint hidden from the Swagger docs.
 */
package com.github.welrarex.sword.web;

import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;

public class HttpController {

    /**
     * Spring injects a proxy that resolves to the current thread's request, so one shared field
     * works across concurrent calls.
     */
    @Autowired
    protected HttpServletRequest request;
    @Autowired
    protected HttpServletResponse response;

    /*------------------------------------------ 以上为公共引入 ------------------------------------------*/

    @GetMapping("/zzzzzzzzzzzzzzzzzzzzzzzzzzz")
    @ApiOperation(value = "预留占位", hidden = true)
    public void zzzzzIgnoreHttpMethod() {
    }


}
