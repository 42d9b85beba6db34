<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<mapper namespace="${daoPackage}.${Entity}${daoSuffix}">

	<resultMap id="${entity}Map" type="${entityPackage}.${Entity}${entitySuffix}">
${columns_mapping}	</resultMap>

	<sql id="columns">
${all_columns}
	</sql>

	<insert id="insertBatch">
		INSERT INTO ${entity_table} (${table_columns_exclude_id})
		VALUES
		<foreach collection="list" item="obj" separator=",">
			(${table_columns_value})
		</foreach>
	</insert>

</mapper>
