package ${serviceImplPackage};

import ${daoPackage}.${Entity}${daoSuffix};
import ${entityPackage}.${Entity}${entitySuffix};
import ${entityQueryPackage}.${Entity}Query;
import ${serviceApiPackage}.${Entity}Service;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Strings;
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
	public ${Entity}${entitySuffix} selectOne(${Entity}Query query) {
		return ${entity}${daoSuffix}.selectOne(query.toQueryWrapper());
	}

	@Override
	public QueryResult<${Entity}${entitySuffix}> queryPage(${Entity}Query query) {
		Page<${Entity}${entitySuffix}> page = new Page<>(query.getPageNo(), query.getPageSize(), query.isNeedCount());
		page = ${entity}${daoSuffix}.selectPage(page, query.toQueryWrapper());
		return QueryResult.success(page.getTotal(), page.getRecords());
	}

	@Override
	public boolean save(${Entity}${entitySuffix} ${entity}${entitySuffix}) {
		if (null == ${entity}${entitySuffix}.getId()) {
			return ${entity}${daoSuffix}.insert(${entity}${entitySuffix}) > 0;
		}
		return updateById(${entity}${entitySuffix});
	}

	@Override
	public int saveBatch(List<${Entity}${entitySuffix}> list) {
		return null == list || list.isEmpty() ? 0 : ${entity}${daoSuffix}.insertBatch(list);
	}

	@Override
	public boolean updateById(${Entity}${entitySuffix} ${entity}${entitySuffix}) {${update_with_version}
		return ${entity}${daoSuffix}.updateById(${entity}${entitySuffix}) > 0;
	}

	@Override
	public boolean updateAttributes(${Entity}${entitySuffix} ${entity}${entitySuffix}) {
	${update_attributes_method}
	}

	@Override
	public boolean deleteById(${pkClass} id) {
		return ${entity}${daoSuffix}.deleteById(id) > 0;
	}

	${select_by_segment_impl}
}
