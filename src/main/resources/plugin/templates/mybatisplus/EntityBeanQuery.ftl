package ${entityQueryPackage};

import ${baseQueryFullClass};
import ${entityPackage}.${Entity}${entitySuffix};
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * ${Entity} 查询条件
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ${Entity}Query extends ${baseQueryClassName} {

	private static final long serialVersionUID = ${serialVersionUID}L;

	${eq_query}${in_query}${notin_query}${like_query}${notlike_query}
	public QueryWrapper<${Entity}${entitySuffix}> toQueryWrapper() {
		QueryWrapper<${Entity}${entitySuffix}> q = new QueryWrapper<>();${eq_query_wrapper}${in_query_wrapper}${notin_query_wrapper}${like_query_wrapper}${notlike_query_wrapper}
		return q;
	}

	private static boolean isNotEmpty(Collection<?> c) {
		return null != c && !c.isEmpty();
	}

	${getter_setter}
}
