package ${entityPackage};

import ${baseEntityFullClass};
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * ${entity_table_desc}
 */
@Schema(description = "${entity_table_desc}")
@TableName("${entity_table}")
public class ${Entity}${entitySuffix}${extends_baseentity}{

	private static final long serialVersionUID = ${serialVersionUID}L;

${entityFields}${entityGetSetMethods}}
