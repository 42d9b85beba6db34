/*
 * springfox OperationBuilderPlugin that sets the 200 response of a handler carrying
 * @ApiResponseObject to the named model; SwaggerApiMapRequestBeanPostProcessor registers that
 * model's definition.
 */
package com.github.welrarex.sword.component.swagger;

import com.github.welrarex.sword.annotation.swagger.ApiResponseObject;
import com.github.welrarex.sword.spring.SwaggerMapModelEnhancedInterceptor;

import java.util.Collections;

import springfox.documentation.builders.ResponseBuilder;
import springfox.documentation.builders.ResponseMessageBuilder;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;

/**
 * swagger api: @ApiResponseObject 标注的handler方法, 其200响应以该注解命名的模型作为文档
 */
public class SwaggerApiMapModelResponsePlugin implements OperationBuilderPlugin {

    @Override
    public void apply(OperationContext context) {
        // Handlers without the annotation keep springfox's own response documentation.
        ApiResponseObject response = context.findAnnotation(ApiResponseObject.class).orElse(null);
        if (null == response) {
            return;
        }
        // E.g. no name on method list gives ListResponse. Both the older ResponseMessage and the
        // newer Response are set with code 200, so the reference is present under either model
        // version.
        String name = SwaggerApiMapRequestBeanPostProcessor.modelName(response.name(), context.getName(), "Response");
        // 旧模型(use-model-v3=false)直接引用模型名; 新模型打上标记, 由SwaggerMapModelEnhancedInterceptor换成引用
        context.operationBuilder()
                .responseMessages(Collections.singleton(new ResponseMessageBuilder().code(200).responseModel(new ModelRef(name)).build()))
                .responses(Collections.singleton(new ResponseBuilder().code("200")
                        .vendorExtensions(Collections.singletonList(new StringVendorExtension(SwaggerMapModelEnhancedInterceptor.MODEL_EXTENSION, name))).build()));
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        // Accepts every documentation type; the annotation check in apply does the filtering.
        return true;
    }
}
