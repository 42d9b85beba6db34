package ${daoPackage};

import ${baseDaoFullClass};
import ${entityPackage}.${Entity}${entitySuffix};

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ${Entity}${daoSuffix} extends ${baseDaoClassName}<${Entity}${entitySuffix}> {

	int insertBatch(@Param("list") List<${Entity}${entitySuffix}> list);

}
