package ${entityPackage};

import ${baseEntityFullClass};

/**
 * ${entity_table_desc}
 * 表：${entity_table}
 */
public class ${Entity}${entitySuffix} extends ${baseEntityClassName} {

	private static final long serialVersionUID = ${serialVersionUID}L;

${entityFields}${entityGetSetMethods}}
