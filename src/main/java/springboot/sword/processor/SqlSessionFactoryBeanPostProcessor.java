/*
 * Attaches three Sword MyBatis interceptors to every SqlSessionFactory bean once Spring has
 * finished initializing it. The interceptors are added to the factory's shared Configuration, so
 * they apply to all sessions that factory opens.
 */
package springboot.sword.processor;

import com.github.welrarex.sword.spring.mybatis.MybatisAutoFillOperatorInterceptor;
import com.github.welrarex.sword.spring.mybatis.MybatisMonitorInterceptor;
import com.github.welrarex.sword.spring.mybatis.MybatisPartitionedTableRouteInterceptor;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * SqlSessionFactory实例化后需要设置Mybatis增强拦截器的BeanPostProcessor
 */
public class SqlSessionFactoryBeanPostProcessor implements BeanPostProcessor {

    /**
     * Runs once for each bean after its init callbacks. Only SqlSessionFactory instances are
     * changed, and they are changed in place rather than replaced.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Any other bean, including null-free non-MyBatis beans, skips this block untouched.
        if (bean instanceof SqlSessionFactory) {
            // MyBatis wraps targets in the order interceptors were added, so the monitor
            // interceptor added last becomes the outermost wrapper.
            SqlSessionFactory sqlSessionFactory = (SqlSessionFactory) bean;
            // 设置表数据更新时auto-fill operator字段功能
            sqlSessionFactory.getConfiguration().addInterceptor(new MybatisAutoFillOperatorInterceptor());
            // 分区表时自动设置table实际路由的表
            sqlSessionFactory.getConfiguration().addInterceptor(new MybatisPartitionedTableRouteInterceptor());
            // Mybatis执行sql监控
            sqlSessionFactory.getConfiguration().addInterceptor(new MybatisMonitorInterceptor());
        }
        // The same instance is returned, so bean identity and any proxies applied later are
        // unaffected.
        return bean;
    }
}
