/*
 * BeanPostProcessor that handles each bean whose class carries @Controller, directly or as a
 * meta-annotation as with @RestController. It scans methods with a merged @RequestMapping and
 * turns each @ApiRequestObject parameter and @ApiResponseObject method into a swagger ModelImpl
 * registered by name. The map fills as controller beans are initialised, so it is complete only
 * after the container has created them all. The two springfox plugins compute the same names
 * through modelName to refer to these models.
 */
package com.github.welrarex.sword.component.swagger;

import com.github.welrarex.sword.annotation.swagger.ApiRequestObject;
import com.github.welrarex.sword.annotation.swagger.ApiRequestProperty;
import com.github.welrarex.sword.annotation.swagger.ApiResponseObject;
import com.github.welrarex.sword.annotation.swagger.ApiResponseProperty;
import com.github.welrarex.sword.core.Strings;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.PropertyBuilder;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;

/**
 * 收集Controller handler方法上 @ApiRequestObject(参数) 与 @ApiResponseObject(方法) 声明的Map模型, 按模型名登记
 */
public class SwaggerApiMapRequestBeanPostProcessor implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(SwaggerApiMapRequestBeanPostProcessor.class);

    /**
     * Keyed by model name; two declarations that resolve to the same name share one entry, and the
     * later one wins.
     */
    private final Map<String, Model> models = new ConcurrentHashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // getUserClass strips a CGLIB proxy subclass, so annotations declared on the real
        // controller class are found.
        Class<?> beanClass = ClassUtils.getUserClass(bean);
        if (!AnnotatedElementUtils.hasAnnotation(beanClass, Controller.class)) {
            return bean;
        }
        // Composed annotations such as @GetMapping qualify, because findMergedAnnotation resolves
        // them to RequestMapping.
        Map<Method, RequestMapping> handlers = MethodIntrospector.selectMethods(beanClass,
                (MethodIntrospector.MetadataLookup<RequestMapping>) method -> AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class));
        for (Method method : handlers.keySet()) {
            // HandlerMethod supplies a MethodParameter for each parameter and the method-level
            // annotation lookup used below.
            HandlerMethod handlerMethod = new HandlerMethod(bean, method);
            for (MethodParameter parameter : handlerMethod.getMethodParameters()) {
                ApiRequestObject request = parameter.getParameterAnnotation(ApiRequestObject.class);
                if (null != request) {
                    // E.g. an unnamed @ApiRequestObject on method save registers SaveRequest, with
                    // each listed property added under its own name.
                    ModelImpl model = model(modelName(request.name(), method.getName(), "Request"), request.description());
                    for (ApiRequestProperty p : request.properties()) {
                        model.addProperty(p.name(), property(p.type(), p.refType(), p.description(), p.example(), p.required()));
                    }
                    register(model);
                }
            }
            ApiResponseObject response = handlerMethod.getMethodAnnotation(ApiResponseObject.class);
            if (null != response) {
                ModelImpl model = model(modelName(response.name(), method.getName(), "Response"), response.description());
                for (ApiResponseProperty p : response.properties()) {
                    // Response properties never carry an example and are never marked required.
                    model.addProperty(p.name(), property(p.type(), p.refType(), p.description(), "", false));
                }
                register(model);
            }
        }
        return bean;
    }

    /**
     * 注解未给出name时, 以handler方法名生成模型名, 如 save -> SaveRequest / SaveResponse
     */
    public static String modelName(String name, String methodName, String suffix) {
        // capitalize uppercases only the first letter; e.g. getUser with suffix Response gives
        // GetUserResponse.
        return Strings.isNotBlank(name) ? name : StringUtils.capitalize(methodName) + suffix;
    }

    public Map<String, Model> getModels() {
        return models;
    }

    private void register(ModelImpl model) {
        // put returns the model that was there before, and ModelImpl.equals compares contents, so
        // an identical redeclaration under the same name stays silent.
        Model previous = models.put(model.getName(), model);
        if (null != previous && !previous.equals(model)) {
            log.warn("Swagger map model {} is declared differently more than once, the last one is used.", model.getName());
        }
    }

    private ModelImpl model(String name, String description) {
        // A blank description becomes null rather than an empty string.
        return new ModelImpl().type(ModelImpl.OBJECT).name(name).description(Strings.isNotBlank(description) ? description : null);
    }

    private Property property(String type, String refType, String description, String example, boolean required) {
        Property property;
        // E.g. type array with refType User gives an array of references to User; any other type
        // with a refType gives a single reference, and the type name is ignored.
        if (Strings.isNotBlank(refType)) {
            property = "array".equalsIgnoreCase(type) ? new ArrayProperty(new RefProperty(refType)) : new RefProperty(refType);
        } else {
            // Lowercasing lets String or INTEGER match swagger's type names; no format or extra
            // args are passed.
            property = PropertyBuilder.build(type.toLowerCase(), null, null);
            if (null == property) {
                // 非swagger类型名(如int、long、date)原样输出
                StringProperty text = new StringProperty();
                // The unrecognised name is written out as the type instead of string, as the
                // comment above describes.
                text.setType(type);
                property = text;
            }
        }
        property.setDescription(Strings.isNotBlank(description) ? description : null);
        // An example is set only when it is not blank, so an absent one leaves the property's
        // example unset.
        if (Strings.isNotBlank(example)) {
            property.setExample(example);
        }
        property.setRequired(required);
        return property;
    }
}
