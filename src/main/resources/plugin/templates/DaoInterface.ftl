package ${daoPackage};

import ${entityPackage}.${Entity}${entitySuffix};
import ${entityQueryPackage}.${Entity}Query;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ${Entity}${daoSuffix} {

	int insert(${Entity}${entitySuffix} ${entity});

	int insertBatch(@Param("list") List<${Entity}${entitySuffix}> list);

	int update(${Entity}${entitySuffix} ${entity});

	int deleteById(@Param("id") ${pkClass} id);

	${Entity}${entitySuffix} selectById(@Param("id") ${pkClass} id);

	List<${Entity}${entitySuffix}> selectList(${Entity}Query query);

	long count(${Entity}Query query);

}
