package ${entityQueryPackage};

import ${baseQueryFullClass};

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * ${Entity} 查询条件
 */
public class ${Entity}Query extends ${baseQueryClassName} {

	private static final long serialVersionUID = ${serialVersionUID}L;

	${eq_query}${in_query}${notin_query}${like_query}${notlike_query}
	${getter_setter}
}
