/*
 * Post-processes the Swagger model returned by the intercepted mapDocumentation call. It first
 * adds every model registered in SwaggerApiMapRequestBeanPostProcessor as a definition. It then
 * walks every operation of every path and turns the x-api-model vendor extension on parameters and
 * responses into references to the named definition. Each extension is removed as it is read, so
 * the marker does not appear in the generated document.
 */
package com.github.welrarex.sword.spring;

import com.github.welrarex.sword.component.swagger.SwaggerApiMapRequestBeanPostProcessor;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.RefProperty;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 增强 ServiceModelToSwagger2MapperImpl.mapDocumentation: 把登记的Map模型加入definitions,
 * 并把请求/响应插件打上的标记换成对模型的引用
 */
public class SwaggerMapModelEnhancedInterceptor implements MethodInterceptor {

    /**
     * Vendor extension key whose value is used as the name of the referenced definition.
     */
    public static final String MODEL_EXTENSION = "x-api-model";

    // Looked up lazily: this advice is built while bean post-processors are still being created.
    @Autowired
    private ObjectProvider<SwaggerApiMapRequestBeanPostProcessor> modelRegistry;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object result = invocation.proceed();
        // Results that are not a Swagger model pass through untouched.
        if (!(result instanceof Swagger)) {
            return result;
        }
        Swagger swagger = (Swagger) result;
        SwaggerApiMapRequestBeanPostProcessor registry = modelRegistry.getIfAvailable();
        // When no registry bean is available the definitions are left as they are, but the markers
        // are still converted below.
        if (null != registry) {
            registry.getModels().forEach(swagger::addDefinition);
        }
        if (null == swagger.getPaths()) {
            return swagger;
        }
        for (Path path : swagger.getPaths().values()) {
            for (Operation operation : path.getOperations()) {
                for (Parameter parameter : operation.getParameters()) {
                    // The marker is removed from every parameter, so one on a non-body parameter
                    // is simply dropped without creating a reference.
                    Object name = parameter.getVendorExtensions().remove(MODEL_EXTENSION);
                    if (null != name && parameter instanceof BodyParameter) {
                        ((BodyParameter) parameter).setSchema(new RefModel(name.toString()));
                    }
                }
                if (null != operation.getResponses()) {
                    for (Response response : operation.getResponses().values()) {
                        Object name = response.getVendorExtensions().remove(MODEL_EXTENSION);
                        if (null != name) {
                            // Sets both the response's model schema and its property schema to a
                            // reference to the same named definition.
                            response.responseSchema(new RefModel(name.toString())).setSchema(new RefProperty(name.toString()));
                        }
                    }
                }
            }
        }
        return swagger;
    }
}
