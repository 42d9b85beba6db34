package ${serviceImplPackage};

import ${daoPackage}.${Entity}${daoSuffix};
import ${entityPackage}.${Entity}${entitySuffix};
import ${entityQueryPackage}.${Entity}Query;
import ${serviceApiPackage}.${Entity}Service;
import com.github.welrarex.sword.domain.QueryResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ${Entity}ServiceImpl implements ${Entity}Service {

	@Autowired
	private ${Entity}${daoSuffix} ${entity}${daoSuffix};

	@Override
	public ${Entity}${entitySuffix} getById(${pkClass} id) {
		return ${entity}${daoSuffix}.selectById(id);
	}

	@Override
	public QueryResult<${Entity}${entitySuffix}> queryPage(${Entity}Query query) {
		long total = query.isNeedCount() ? ${entity}${daoSuffix}.count(query) : -1;
		return QueryResult.success(total, ${entity}${daoSuffix}.selectList(query));
	}

	@Override
	public boolean save(${Entity}${entitySuffix} ${entity}${entitySuffix}) {
		if (null == ${entity}${entitySuffix}.getId()) {
			return ${entity}${daoSuffix}.insert(${entity}${entitySuffix}) > 0;
		}
		return ${entity}${daoSuffix}.update(${entity}${entitySuffix}) > 0;
	}

	@Override
	public int saveBatch(List<${Entity}${entitySuffix}> list) {
		return null == list || list.isEmpty() ? 0 : ${entity}${daoSuffix}.insertBatch(list);
	}

	@Override
	public boolean deleteById(${pkClass} id) {
		return ${entity}${daoSuffix}.deleteById(id) > 0;
	}

}
