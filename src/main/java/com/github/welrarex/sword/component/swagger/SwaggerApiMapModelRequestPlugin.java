/*
 * springfox ParameterBuilderPlugin that documents a handler parameter marked @ApiRequestObject as
 * a request body referring to a named model; SwaggerApiMapRequestBeanPostProcessor builds and
 * registers that model. Both the older Parameter builder and the newer RequestParameter builder
 * are set, because which one springfox renders depends on its model setting.
 */
package com.github.welrarex.sword.component.swagger;

import com.github.welrarex.sword.annotation.swagger.ApiRequestObject;
import com.github.welrarex.sword.spring.SwaggerMapModelEnhancedInterceptor;

import java.util.Collections;

import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ParameterType;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.ParameterBuilderPlugin;
import springfox.documentation.spi.service.contexts.ParameterContext;

/**
 * swagger api: @ApiRequestObject 标注的参数(通常为Map)以其命名的模型作为body文档
 */
public class SwaggerApiMapModelRequestPlugin implements ParameterBuilderPlugin {

    @Override
    public void apply(ParameterContext context) {
        ApiRequestObject request = context.resolvedMethodParameter().findAnnotation(ApiRequestObject.class).orElse(null);
        if (null == request) {
            return;
        }
        // Uses the same naming rule as the post-processor, so the reference matches a registered
        // model; e.g. an unnamed annotation on method save gives SaveRequest.
        String name = SwaggerApiMapRequestBeanPostProcessor.modelName(request.name(), context.getOperationContext().getName(), "Request");
        // springfox.documentation.swagger.use-model-v3=false 时映射的是旧模型, 直接引用模型名
        context.parameterBuilder().parameterType("body").modelRef(new ModelRef(name));
        // 新模型的引用只能指向springfox自己解析出的类型, 故打上标记, 由SwaggerMapModelEnhancedInterceptor换成对模型的引用
        context.requestParameterBuilder().in(ParameterType.BODY)
                .extensions(Collections.singletonList(new StringVendorExtension(SwaggerMapModelEnhancedInterceptor.MODEL_EXTENSION, name)));
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        // Accepts every documentation type; parameters without the annotation return early from
        // apply.
        return true;
    }
}
