package example;

import com.github.welrarex.sword.annotation.WithApiResult;
import com.github.welrarex.sword.cache.Cache;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example's one controller: its result is wrapped into the library's HttpResult and cached per name.
 */
@RestController
public class GreetingController {

    /**
     * The key pattern hello_#name keeps one cache entry per name value, so the default request is
     * cached as hello_sword.
     */
    @GetMapping("/hello")
    @WithApiResult
    @Cache(namespace = "example", keyPattern = "hello_#name", expireAfterWrite = 60000)
    public Object hello(@RequestParam(defaultValue = "sword") String name) {
        // The timestamp makes cache hits visible, because a repeated call answered from the cache
        // shows the earlier time.
        return "hello " + name + " at " + System.currentTimeMillis();
    }
}
