<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<mapper namespace="${daoPackage}.${Entity}${daoSuffix}">

	<resultMap id="${entity}Map" type="${entityPackage}.${Entity}${entitySuffix}">
${columns_mapping}	</resultMap>

	<sql id="columns">
${all_columns}
	</sql>

	<sql id="where">
		<where>${eq_segment}${like_segment}${notlike_segment}${in_segment}
		</where>
	</sql>

	<insert id="insert" useGeneratedKeys="true" keyProperty="id">
		<bind name="obj" value="_parameter" />
		INSERT INTO ${entity_table} (${table_columns_exclude_id})
		VALUES (${table_columns_value})
	</insert>

	<insert id="insertBatch">
		INSERT INTO ${entity_table} (${table_columns_exclude_id})
		VALUES
		<foreach collection="list" item="obj" separator=",">
			(${table_columns_value})
		</foreach>
	</insert>

	<update id="update">
		UPDATE ${entity_table}
		<set>
${columns_manage}		</set>
		WHERE id = #{id}
	</update>

	<delete id="deleteById">
		DELETE FROM ${entity_table} WHERE id = #{id}
	</delete>

	<select id="selectById" resultMap="${entity}Map">
		SELECT <include refid="columns" /> FROM ${entity_table} WHERE id = #{id}
	</select>

	<select id="selectList" resultMap="${entity}Map">
		SELECT <include refid="columns" /> FROM ${entity_table}
		<include refid="where" />
		ORDER BY id DESC
		LIMIT #{start}, #{limit}
	</select>

	<select id="count" resultType="long">
		SELECT COUNT(1) FROM ${entity_table}
		<include refid="where" />
	</select>

</mapper>
