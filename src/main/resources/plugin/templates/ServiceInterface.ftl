package ${serviceApiPackage};

import ${entityPackage}.${Entity}${entitySuffix};
import ${entityQueryPackage}.${Entity}Query;
import com.github.welrarex.sword.domain.QueryResult;

import java.util.List;

public interface ${Entity}Service {

	${Entity}${entitySuffix} getById(${pkClass} id);

	QueryResult<${Entity}${entitySuffix}> queryPage(${Entity}Query query);

	/** id 为空时新增，否则修改 */
	boolean save(${Entity}${entitySuffix} ${entity}${entitySuffix});

	int saveBatch(List<${Entity}${entitySuffix}> list);

	boolean deleteById(${pkClass} id);

}
