/*
 * Starts a small web app with a springfox Docket and reads /v2/api-docs, under both values of the
 * use-model-v3 setting. It checks that map-typed bodies and return values marked with the request
 * and response object annotations appear as named definitions. It also tests the package selectors
 * directly on mocked RequestHandlers whose only stubbed answer is the declaring class.
 */
package com.github.welrarex.sword.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.github.welrarex.sword.annotation.swagger.ApiRequestObject;
import com.github.welrarex.sword.annotation.swagger.ApiRequestProperty;
import com.github.welrarex.sword.annotation.swagger.ApiResponseObject;
import com.github.welrarex.sword.annotation.swagger.ApiResponseProperty;
import com.github.welrarex.sword.util.SwaggerRequestHandlerSelectors;
import com.github.welrarex.sword.web.HttpController;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

import springfox.documentation.RequestHandler;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * /v2/api-docs documents @ApiRequestObject / @ApiResponseObject map models; the package selectors pick handlers.
 */
class SwaggerEnhancementsTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
    static class App {
        @Bean
        Docket docket() {
            // Picks handlers whose package matches the pattern; this takes UserController from the
            // swagger package and leaves out Spring's /error handler.
            return new Docket(DocumentationType.SWAGGER_2).select()
                    .apis(SwaggerRequestHandlerSelectors.matchPackage("com.github.welrarex.**.swagger")).build();
        }

        @Bean
        UserController userController() {
            return new UserController();
        }
    }

    @RestController
    static class UserController {
        /**
         * Request model UserForm has a required name and a roles array of Role refs; the response
         * model is UserView.
         */
        @PostMapping("/swagger-test/users")
        @ApiResponseObject(name = "UserView", properties = @ApiResponseProperty(name = "id", type = "integer"))
        public Map<String, Object> save(@ApiRequestObject(name = "UserForm", description = "用户", properties = {
                @ApiRequestProperty(name = "name", type = "string", description = "姓名", example = "Tom", required = true),
                @ApiRequestProperty(name = "roles", type = "array", refType = "Role")}) @RequestBody Map<String, Object> form) {
            return form;
        }

        // no name: the model is named after the method; a type swagger does not know is kept as written
        @GetMapping("/swagger-test/users/one")
        @ApiResponseObject(properties = @ApiResponseProperty(name = "age", type = "long"))
        public Map<String, Object> one() {
            // The method's result does not matter; only the generated docs are checked.
            return null;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void apiDocsShowMapModels(String modelV3) throws Exception {
        // A full Spring Boot app on a random port; try-with-resources closes the context after
        // each parameter run.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(App.class)
                .properties("server.port=0", "springfox.documentation.swagger.use-model-v3=" + modelV3).run()) {
            String op = "$.paths['/swagger-test/users'].post.";
            String form = "$.definitions.UserForm.";
            MockMvcBuilders.webAppContextSetup((WebApplicationContext) ctx).build().perform(get("/v2/api-docs"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath(op + "parameters[0].in").value("body"))
                    .andExpect(jsonPath(op + "parameters[0].schema['$ref']").value("#/definitions/UserForm"))
                    .andExpect(jsonPath(op + "responses['200'].schema['$ref']").value("#/definitions/UserView"))
                    .andExpect(jsonPath("$..['x-api-model']").isEmpty())
                    .andExpect(jsonPath(form + "description").value("用户"))
                    .andExpect(jsonPath(form + "properties.name.type").value("string"))
                    .andExpect(jsonPath(form + "properties.name.description").value("姓名"))
                    .andExpect(jsonPath(form + "properties.name.example").value("Tom"))
                    .andExpect(jsonPath(form + "required[0]").value("name"))
                    .andExpect(jsonPath(form + "properties.roles.items['$ref']").value("#/definitions/Role"))
                    .andExpect(jsonPath("$.definitions.UserView.properties.id.type").value("integer"))
                    .andExpect(jsonPath("$.paths['/swagger-test/users/one'].get.responses['200'].schema['$ref']")
                            .value("#/definitions/OneResponse"))
                    .andExpect(jsonPath("$.definitions.OneResponse.properties.age.type").value("long"))
                    // the Docket's matchPackage selector leaves out Spring's /error handler
                    .andExpect(jsonPath("$.paths['/error']").doesNotExist());
        }
    }

    @Test
    void packageSelectorsMatchHandlers() {
        RequestHandler web = handler(HttpController.class);   // com.github.welrarex.sword.web
        RequestHandler test = handler(getClass());            // com.github.welrarex.sword.swagger
        // Both patterns accept com.github.welrarex.sword.web, so here * spans the two segments
        // welrarex.sword just as ** does.
        for (String pattern : new String[]{"com.github.*.web", "com.github.**.web"}) {
            assertEquals(true, SwaggerRequestHandlerSelectors.matchPackage(pattern).test(web), pattern);
            assertEquals(false, SwaggerRequestHandlerSelectors.matchPackage(pattern).test(test), pattern);
        }
        // No segment lies between sword and web, so * fails to match there.
        assertEquals(false, SwaggerRequestHandlerSelectors.matchPackage("com.github.welrarex.sword.*.web").test(web));
        // basePackage matches the handler's package prefix and rejects this test class's swagger
        // package.
        assertEquals(true, SwaggerRequestHandlerSelectors.basePackage("com.github.welrarex.sword.web").test(web));
        assertEquals(false, SwaggerRequestHandlerSelectors.basePackage("com.github.welrarex.sword.web").test(test));
    }

    private static RequestHandler handler(Class<?> type) {
        RequestHandler handler = mock(RequestHandler.class);
        // doReturn sets a Class<?> result without the generic type check that when(...).thenReturn
        // would impose.
        doReturn(type).when(handler).declaringClass();
        return handler;
    }
}
