/*
 * Generates CRUD source files for every entity listed in the classpath properties: an entity bean,
 * a query bean, a DAO interface, a MyBatis mapper XML, a service interface and implementation, and
 * an API controller, plus an optional page controller and Freemarker list and modal pages. The
 * constructor loads three property files: entity-to-table mappings with their condition segments,
 * output paths, packages and base classes, and list-page metadata. Each generator reads a
 * classpath template, fills a placeholder map from resetParamMap and its own values, and writes
 * the result through createFile, which keeps an existing file unless overwritten is true. Column
 * metadata comes from the JDBC connection given to setConnection. The bean step stores each
 * entity's column Java types and descriptions, which the query-bean and select-by builders read
 * later, so generateOneEntityDomain runs the bean step first.
 */
package com.github.welrarex.sword.util.code;

import static com.github.welrarex.sword.Constants.LINE_SEPARATER;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.algorithm.UniqueId;
import com.github.welrarex.sword.core.BizObjects;
import com.github.welrarex.sword.core.Collections;
import com.github.welrarex.sword.core.Maps;
import com.github.welrarex.sword.core.Strings;
import com.github.welrarex.sword.core.Systems;
import com.github.welrarex.sword.domain.PairValue;
import com.github.welrarex.sword.util.DateUtil;
import com.github.welrarex.sword.util.FileUtil;
import com.github.welrarex.sword.util.FreemarkerUtil;
import com.github.welrarex.sword.util.PropUtil;
import com.github.welrarex.toolbox.ToolBox;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * 基于模板的代码生成器（支持MyBatis/Mybatis-Plus）
 *
 */
public class CrudCodeGenerator {

    /**
     * Default encoding. The constructor always loads its property files with it, whatever
     * setCharset later sets.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Encoding for reading templates, reading back rendered pages and writing every generated
     * file. setCharset changes only the files handled after the call.
     */
    private String charset = CHARSET;
    /**
     * All entries of config_param.properties as strings. The generators also read
     * page.freemarker.path and page.controller.path from it directly, with the controller path as
     * the fallback for both.
     */
    private Map<String, String> paramConfigMap;
    /**
     * Table name to table comment. It is filled by buildTableDescMap only when setConnection
     * receives a non-null connection, so it stays empty otherwise and the description placeholders
     * become "".
     */
    private Map<String/*db table*/, String/*db table's description*/> tableDescMap = new HashMap<String, String>();
    /**
     * Entity name to table name, from the first "|" part of each mapping value. Its key set drives
     * generateAllEntityDomain. The reverse lookup (table to entity) builds a Guava HashBiMap from
     * it, and that throws IllegalArgumentException if two entities share one table.
     */
    private Map<String/*entityName*/, String/*table*/> entityAndTableMap;
    /**
     * Holds only entities whose mapping has an "alias:" segment. Every generator falls back to the
     * lower-cased entity name when an entity has no entry here.
     */
    private Map<String/*entityName*/, String/*table's alias name*/> entityAndAliasMap;
    /**
     * Entity to (raw DB column name to Java type name). It is created lazily and filled by
     * setBeanParamForEntityBean, and the init*Query and select-by builders read it. A bean must
     * therefore be generated with a connection for an entity before that entity's query bean or
     * service.
     */
    private Map<String/*entityName*/, Map<String/*columnName*/, String/*column's java property type*/>> entityTableColJavaTypeMap;
    private Map<String/*entityName*/, Map<String/*columnName*/, String/*column's description*/>> entityTableColDescMap;
    /**
     * Table to (column name to true). A key is present only when the column exists, so hasColumn
     * tests for null rather than for the boolean. Both the bean step and the XML step add to it.
     */
    private Map<String/*table*/, Map<String/*columnName*/, Boolean>> tableFlagMap;
    /**
     * Holds only entities whose mapping has segments after the table. Lookups may return null,
     * which every builder checks before reading the lists.
     */
    private Map<String/*entityName*/, FieldCond> entityAndFieldsCondMap;
    /**
     * Entity to list-page metadata parsed from view_list.properties. It is used only by
     * generateFreemarkerTplFile, which passes the entry as pageMeta.
     */
    private Map<String/*entityName*/, PageMetadata> entityAndPageMetadataMap;
    /**
     * JDBC connection for column and table metadata. While it is null, setBeanParamForEntityBean
     * and setParamForOrmXml return early and their column placeholders are never put into the map.
     */
    private Connection connection;
    /**
     * The seven output directories below hold the final paths. The constructor joins base.path in
     * front of each one with no separator added, so the configured values must carry their own
     * path separators.
     */
    private String basePath;
    private String entityPath;
    private String entityQueryPath;
    private String daoInterfacePath;
    private String ormXmlPath;
    private String serviceInterfacePath;
    private String serviceImplPath;
    private String apiControllerPath;
    /**
     * Names of the creation and modification timestamp columns. Most checks compare them
     * case-insensitively, but the MyBatis resultMap renaming in setParamForOrmXml uses an exact
     * equals.
     */
    private String gmtCreateColName;
    private String gmtModifyColName;

    /**
     * When true, the XML update clause leaves the modification column to the database instead of
     * writing now() into it.
     */
    private boolean gmtModifyColManagedByDb;
    /**
     * The four class settings below are fully qualified names. lastOf takes the part after the
     * last dot to give the simple name for templates.
     */
    private String baseDaoClass;
    private String baseEntityClass;
    private String baseQueryClass;
    private String pkClass;
    /**
     * The package fields start as empty strings, but the constructor overwrites them.
     * appBasePackage is read with a plain get, so it is null when the key is absent.
     */
    private String appBasePackage = "";
    private String entityPackage = "";
    private String entityQueryPackage = "";
    private String daoPackage = "";
    private String servicePackage = "";
    private String serviceImplPackage = "";
    private String apiControllerPackage = "";
    private String projectPackagePrefix = "";
    /**
     * The defaults DAO, DO and .mapper.xml are placeholders here. The constructor replaces both
     * suffixes with the configured values, and the file extension with the configured one unless
     * that is blank.
     */
    private String daoSuffix = "DAO";
    private String entitySuffix = "DO";
    private String mapperFileSuffix = ".mapper.xml";
    final static String gmtCreateField = "gmtCreate";
    final static String gmtModifyField = "gmtModify";
    /**
     * Switches read by generateOneEntityDomain to decide which artifacts it writes. The bean step
     * is called regardless of generateEntityBean, because later steps depend on the column maps it
     * fills.
     */
    private boolean generateEntityBean = true;
    private boolean generateEntityQuery= true;
    private boolean generateMapper = true;
    private boolean generateMapperXml = true;
    private boolean generateService = true;
    private boolean generateController = true;
    /**
     * When true, the mapper XML update clause may also set the id column. Otherwise id is left out
     * of the SET list.
     */
    private boolean generateIdFieldSet = false;
    /**
     * Enables the page controller and the three Freemarker pages after the other artifacts.
     */
    private boolean generatePage = false;
    /**
     * Chooses the entity name instead of the table name as the mapper XML file name. It comes from
     * mapper.xml.filename.camel-case, and a blank value gives false.
     */
    private boolean mapperXmlFilenameCamelCase = false;
    private boolean mybatisPlus = false;


    /**
     * Template paths are built as TPL_PATH_PREFIX, then MY_BATIS_PLUS_DIR when mybatisPlus is set,
     * then the name, then TPL_NAME_SUFFIX when the name has no extension yet.
     */
    final static String PLUGIN_CONFIG_DIR = "plugin/config/";
    final static String TPL_PATH_PREFIX = "plugin/templates/";
    final static String TPL_NAME_SUFFIX = ".ftl";
    final static String MY_BATIS_PLUS_DIR = "mybatisplus/";

    /**
     * Builds all configuration from the classpath and fails fast if the entity output directory is
     * missing. It does not touch the database: metadata arrives only through setConnection, and
     * the page metadata is parsed last, from its own file.
     */
    public CrudCodeGenerator() {
        Properties mappingProps = PropUtil.loadFromClassPath(PLUGIN_CONFIG_DIR + "entity_mapping.properties", CHARSET, true);
        entityAndTableMap = new HashMap<String, String>();
        entityAndAliasMap = new HashMap<String, String>();
        entityAndFieldsCondMap = new HashMap<String, FieldCond>();
        entityAndPageMetadataMap = new HashMap<String, PageMetadata>();
        tableFlagMap = new HashMap<String, Map<String, Boolean>>();
        // Each mapping entry has the form entity=table|segment|segment, for example
        // User=t_user|eq:id,name|alias:usr. Entries with a blank value or no parts are reported on
        // stderr and skipped, not rejected.
        Enumeration<?> e = mappingProps.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (Strings.isBlank(mappingProps.getProperty(key))) {
                System.err.println("Entity => " + key + " mapping is empty");
                continue;
            }
            // Part 0 is always the table. The remaining parts are "key:values" segments, which
            // both parseFieldsCond and parseEntityAlias scan.
            String[] array = Strings.splitAndTrim(mappingProps.getProperty(key), "|");
            if (null == array || 0 >= array.length) {
                System.err.println("Entity => " + key + " mapping NO_TABLE_SET");
                continue;
            }
            entityAndTableMap.put(key, array[0]);
            // Conditions and alias are parsed only when segments exist. An entity with just a
            // table therefore has no FieldCond and no alias entry.
            if (array.length > 1) {
                entityAndFieldsCondMap.put(key, parseFieldsCond(array));
                String alias = parseEntityAlias(array);
                if (Strings.isNotBlank(alias)) {
                    entityAndAliasMap.put(key, alias);
                }
            }
        }
        // Output paths, packages and base classes all come from this second file. A missing key
        // leaves the matching field null (paths, base classes, column names) or, for fields read
        // through Strings.noneNull, the value it returns.
        Properties paramProps = PropUtil.loadFromClassPath(PLUGIN_CONFIG_DIR + "config_param.properties", CHARSET, true);
        paramConfigMap = Maps.toMap(paramProps);
        appBasePackage = paramConfigMap.get("app.base.package");
        entityPath = paramConfigMap.get("entity.path");
        entityQueryPath = paramConfigMap.get("entity.query.path");
        daoInterfacePath = paramConfigMap.get("dao.interface.path");
        ormXmlPath = paramConfigMap.get("mapper.xml.path");
        serviceInterfacePath = paramConfigMap.get("service.api.path");
        serviceImplPath = paramConfigMap.get("service.impl.path");
        apiControllerPath = paramConfigMap.get("api.controller.path");
        basePath = paramConfigMap.get("base.path");
        // Example: base.path "/work/app/" and entity.path "src/main/java/dto/" give
        // "/work/app/src/main/java/dto/". Because this joining happens only here, a later
        // setBasePath call does not re-prefix the other paths.
        if (Strings.isNotBlank(basePath)) {
            entityPath = Strings.concat(basePath, entityPath);
            entityQueryPath = Strings.concat(basePath, entityQueryPath);
            daoInterfacePath = Strings.concat(basePath, daoInterfacePath);
            ormXmlPath = Strings.concat(basePath, ormXmlPath);
            serviceInterfacePath = Strings.concat(basePath, serviceInterfacePath);
            serviceImplPath = Strings.concat(basePath, serviceImplPath);
            apiControllerPath = Strings.concat(basePath, apiControllerPath);
        }
        // Only the entity directory is checked. The other output directories are created or
        // written through FileUtil when files are generated.
        File dest = new File(entityPath);
        if (!dest.exists()) {
            throw new BizException("目标目录不存在：" + entityPath);
        }

        String modifyColManagedByDb = paramConfigMap.get("cols.gmt_modify.managed_by_db");
        Boolean managedByDb = ToolBox.Objects.parseBoolean(modifyColManagedByDb);
        // cols.gmt_modify.managed_by_db is read through parseBoolean; only true sets the flag.
        gmtModifyColManagedByDb = Boolean.TRUE.equals(managedByDb);
        gmtCreateColName = paramConfigMap.get("cols.gmt_create.name");
        gmtModifyColName = paramConfigMap.get("cols.gmt_modify.name");
        baseDaoClass = paramConfigMap.get("base.dao.class");
        baseEntityClass = paramConfigMap.get("base.entity.class");
        baseQueryClass = paramConfigMap.get("base.query.class");
        pkClass = paramConfigMap.get("pk.class");
        entityPackage = Strings.noneNull(paramConfigMap.get("domain.dataobject.package"));
        entityQueryPackage = Strings.noneNull(paramConfigMap.get("domain.query.package"));
        daoPackage = Strings.noneNull(paramConfigMap.get("domain.dao.package"));
        servicePackage = Strings.noneNull(paramConfigMap.get("service.api.package"));
        serviceImplPackage = Strings.noneNull(paramConfigMap.get("service.impl.package"));
        apiControllerPackage = Strings.noneNull(paramConfigMap.get("api.controller.package"));
        projectPackagePrefix = Strings.noneNull(paramConfigMap.get("project.packagePrefix"));
        // A blank or missing extension keeps ".mapper.xml". Any other value is used exactly as
        // configured, dot included.
        mapperFileSuffix = Strings.isBlank(paramConfigMap.get("mapper.xml.file.ext")) ? ".mapper.xml" : paramConfigMap.get("mapper.xml.file.ext");
        String xmlCamelCase = Strings.noneNull(paramConfigMap.get("mapper.xml.filename.camel-case"));
        // Only a non-blank value that Boolean.parseBoolean accepts as "true" (case-insensitive)
        // turns camel-case mapper file names on.
        mapperXmlFilenameCamelCase = (Strings.isBlank(xmlCamelCase) ? false : Boolean.parseBoolean(xmlCamelCase.trim()));

        // Both suffixes are appended directly to entity names in file names, class names and
        // variable names, for example User plus DO gives UserDO.java and userDO.
        entitySuffix = Strings.noneNull(paramConfigMap.get("mybatis.entity.suffixName"));
        daoSuffix = Strings.noneNull(paramConfigMap.get("mybatis.mapper.suffixName"));

        // The page metadata is built for every entity prefix found in view_list.properties,
        // whether or not generatePage is ever enabled.
        Properties listVar = PropUtil.loadFromClassPath(PLUGIN_CONFIG_DIR + "view_list.properties", CHARSET, true);
        Map<String, String> rawPageListVarMap = Maps.toMap(listVar);
        entityAndPageMetadataMap = buildEntityAndPageMetadataMap(rawPageListVarMap);
    }

    /**
     * 从建表语句中解析表注释
     **/
    public static String parse(String createDDL) {
        String comment = null;
        // Returns the text after COMMENT=' without its last character, on the assumption that the
        // DDL ends with the closing quote. Example: "...ENGINE=InnoDB COMMENT='users'" gives
        // "users'" after the 9-character marker, then "users". With no marker it returns "".
        int index = createDDL.indexOf("COMMENT='");
        if (index < 0) {
            return "";
        }
        comment = createDDL.substring(index + 9);
        comment = comment.substring(0, comment.length() - 1);
        return comment;
    }

    /**
     * Lists every TABLE object through JDBC metadata, then runs SHOW CREATE TABLE (MySQL syntax)
     * on each and parses the comment from column 2 of the result. Each table and its comment are
     * printed to stdout as they are read.
     */
    Map<String/*db table*/, String/*db table's description*/> buildTableDescMap() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            List<String> tableNames = Lists.newArrayList();
            DatabaseMetaData dbmd = getConnection().getMetaData();
            // A null catalog and "%" patterns list tables from every schema the driver exposes,
            // not only the connection's catalog.
            ResultSet resultSet = dbmd.getTables(null, "%", "%", new String[] { "TABLE" });
            while (resultSet.next()) {
                //取表名
                String tableName = resultSet.getString("TABLE_NAME");
                tableNames.add(tableName);
            }
            resultSet.close();
            // A single Statement serves all SHOW CREATE TABLE queries, and each result set is
            // closed before the next query runs.
            Statement stmt = getConnection().createStatement();
            for (int i = 0; i < tableNames.size(); i++) {
                String table = tableNames.get(i);
                ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE " + table);
                if (rs != null && rs.next()) {
                    String createDDL = rs.getString(2);
                    String comment = parse(createDDL);
                    map.put(table, comment);
                    System.out.println(table + "=" + comment);
                }
                rs.close();
            }
            stmt.close();

        } catch (Exception e) {
        }
        // An exception anywhere in the try block is caught and discarded, so the map holds only
        // the tables read before the failure. A failure while listing tables gives an empty map.
        return map;
    }

    /**
     * Groups view_list.properties keys by the prefix before the first dot, for example
     * User.list.fields gives User. Each prefix's metadata is built only once even though every key
     * is visited. An empty input gives an empty map.
     */
    Map<String, PageMetadata> buildEntityAndPageMetadataMap(Map<String, String> rawPageListVarMap) {
        if (BizObjects.isEmpty(rawPageListVarMap)) {
            return com.google.common.collect.Maps.newHashMap();
        }
        Map<String, PageMetadata> map = com.google.common.collect.Maps.newHashMap();
        for (Map.Entry<String, String> e : rawPageListVarMap.entrySet()) {
            String entityName = Strings.substringBefore(e.getKey(), ".");
            if (!map.containsKey(entityName)) {
                map.put(entityName, buildPageMetadata(entityName, rawPageListVarMap));
            }
        }
        return map;
    }
    
    /**
     * Reads four optional keys per entity: <entity>.list.fields.meta, .list.fields, .list.query
     * and .list.modal.fields. Every segment must contain ":" because arr[1] is read without a
     * length check, except in the modal loop.
     */
    PageMetadata buildPageMetadata(String entityName, Map<String, String> rawPageListVarMap) {
    	PageMetadata meta = new PageMetadata();
    	meta.setPageTitle(rawPageListVarMap.get(entityName + ".list.pageTitle"));
        String fieldsMetaLine = rawPageListVarMap.get(entityName + ".list.fields.meta");
        String tableListFieldsLine = rawPageListVarMap.get(entityName + ".list.fields");
        String formQueryFieldsLine = rawPageListVarMap.get(entityName + ".list.query");
        String modalFieldsLine = rawPageListVarMap.get(entityName + ".list.modal.fields");
        
        // 解析字段元数据
        String[] fieldsMetaLineArr = Strings.splitAndTrim(fieldsMetaLine, "|");
        // fields.meta entries look like column:enumspec, separated by "|". The column becomes a
        // lower-camel property name, and the enumspec is split by Strings.kvMap with ";" between
        // pairs and "^" inside a pair.
        Map<String/*fieldName*/, Map<String, String>> fieldMetaMap = new HashMap<String, Map<String,String>>();
        for (String string : fieldsMetaLineArr) {
        	String[] arr = Strings.splitAndTrim(string, ":");
        	String prop = Strings.getLowerJavaClassnameOrMethodname(arr[0]);
			Map<String/*int*/, String/*text*/> enumMap = Strings.kvMap(arr[1], ";", "^");
        	fieldMetaMap.put(prop, enumMap);
		}
        meta.setFieldMetaMap(fieldMetaMap);

        // 解析表格可回显字段
        String[] tableListFieldsLineArr = Strings.splitAndTrim(tableListFieldsLine, "|");
        // list.fields entries are column:label, kept in configuration order. They must be parsed
        // before the query entries because a select query can attach a formatter function to one
        // of them.
        List<TableField> tableFieldList = Lists.newArrayList();
        for (String string : tableListFieldsLineArr) {
			String[] arr = Strings.splitAndTrim(string, ":");
			String prop = Strings.getLowerJavaClassnameOrMethodname(arr[0]);
			tableFieldList.add(new TableField(prop, arr[1]));
		}
        meta.setTableListFields(tableFieldList);

        // 解析顶部查询元素
        String[] formQueryFieldsLineArr = Strings.splitAndTrim(formQueryFieldsLine, "|");
        // Query entries are column:type#option. An input whose option ends with "like" (any case)
        // gets mod like. A select with option func^name sets name as the formatter of the matching
        // table field. Any other select keeps no function.
        List<FormQueryElement> formQueryFieldsList = Lists.newArrayList();
		for (String string : formQueryFieldsLineArr) {
			String[] arr = Strings.splitAndTrim(string, ":");
			String prop = Strings.getLowerJavaClassnameOrMethodname(arr[0]);
			FormQueryElement elem = new FormQueryElement(prop);
			String[] parts = Strings.splitAndTrim(arr[1], "#");
			elem.setFormElementType(parts[0]);
			// An input entry must have a "#" part, since parts[1] is read whenever the type is
			// input.
			if (Strings.equals("input", parts[0]) && Strings.endsWithIgnoreCase(parts[1], "like")) {
				elem.setMod("like");
			} else if (Strings.equals("select", parts[0])) {
				String[] funcArr = Strings.splitAndTrim(parts[1], "^");
				if (null != funcArr && 2 == funcArr.length && Strings.equals("func", funcArr[0])) {
					meta.fixTableFieldFunc(prop, funcArr[1]);
				}
			}
			formQueryFieldsList.add(elem);
		}
		meta.setFormQueryFields(formQueryFieldsList);
		
		// 解析Modal框可编辑字段
		String[] modalFieldsLineArr = Strings.splitAndTrim(modalFieldsLine, "|");
		List<PairValue<String, String>> pairList = Lists.newArrayList();
		for (String string : modalFieldsLineArr) {
			String[] arr = Strings.splitAndTrim(string, ":");
			if (null != arr && 2 == arr.length) {
				String prop = Strings.getLowerJavaClassnameOrMethodname(arr[0]);
				pairList.add(new PairValue<String, String>(prop, arr[1].trim()));
			}
        }
		meta.setModalFields(pairList);
        return meta;
    }
    
    /**
     * Scans every part, the table included. Parts with no ":" or a ":" at position 0 are skipped,
     * so the bare table name never matches. The first alias:x segment wins, and null means no
     * alias.
     */
    String parseEntityAlias(String[] array) {
        for (String line : array) {
        	if (null == line || line.indexOf(":") <= 0) {
				continue;
			}
			String[] arr = Strings.splitAndTrim(line, ":");
			if (null == arr || 2 != arr.length) {
				System.err.println("Invalid mapping segment => " + line);
				continue;
			}
			if (Strings.equals("alias", arr[0])) {
				return arr[1];
			}
        }
		return null;
	}

	/**
	 * Starts at index 1 to skip the table. Each key replaces any earlier segment with the same
	 * key, so eq:a|eq:b keeps only b. Keys other than the six known ones, such as alias, pass the
	 * shape check and are ignored.
	 */
	FieldCond parseFieldsCond(String[] array) {
        FieldCond fc = new FieldCond();
        // 实体和表字段映射解析
        for (int i = 1; i < array.length; i++) {
            // 如：eq: ms_uin,ms_nickname
            String[] arr = Strings.splitAndTrim(array[i], ":");
            // Malformed segments, such as "eq" with no colon or with two colons, are reported on
            // stderr and skipped.
            if (null == arr || 2 != arr.length) {
                System.err.println("Invalid mapping segment => " + array[i]);
                continue;
            }
            if (Strings.equals("eq", arr[0])) {
                fc.setEq(Lists.newArrayList(Strings.splitAndTrim(arr[1], ",")));
                continue;
            }
            if (Strings.equals("in", arr[0])) {
                fc.setIn(Lists.newArrayList(Strings.splitAndTrim(arr[1], ",")));
                continue;
            }
            if (Strings.equals("notin", arr[0])) {
                fc.setNotin(Lists.newArrayList(Strings.splitAndTrim(arr[1], ",")));
                continue;
            }
            if (Strings.equals("like", arr[0])) {
                fc.setLike(Lists.newArrayList(Strings.splitAndTrim(arr[1], ",")));
                continue;
            }
            if (Strings.equals("notlike", arr[0])) {
                fc.setNotlike(Lists.newArrayList(Strings.splitAndTrim(arr[1], ",")));
                continue;
            }
            if (Strings.equals("selectby", arr[0])) {
                fc.setSelectby(Lists.newArrayList(Strings.splitAndTrim(arr[1], ",")));
            }
        }
        return fc;
    }

    public void generateAllEntityDomain(boolean overwritten) throws Exception {
        if (null == entityAndTableMap || 0 >= entityAndTableMap.size()) {
            return;
        }
        // Entities are processed one after another in HashMap key order, which is unspecified.
        // Each one's full set of artifacts is written before the next begins.
        Set<String> entityNames = entityAndTableMap.keySet();
        for (String entityName : entityNames) {
            generateOneEntityDomain(entityName, overwritten);
        }
    }

    public void generateOneEntityDomain(String name, boolean overwritten) throws Exception {
    	// Runs first and unconditionally: it fills tableFlagMap and the column type and
    	// description maps that the query, service and select-by builders read later in this
    	// method.
    	generateOneBean(name, overwritten);
    	if (isGenerateEntityQuery()) {
			generateOneBeanQuery(name, overwritten);
		}
    	if (isGenerateMapper()) {
    		generateOneDaoInterface(name, overwritten);
		}
    	if (isGenerateMapperXml()) {
    		generateOneOrmXml(name, overwritten);
    	}
    	if (isGenerateService()) {
    		generateOneServiceInterface(name, overwritten);
		}
    	if (isGenerateController()) {
    		generateOneController(name, overwritten);
		}
    	if (isGeneratePage()) {
    		generatePageController(name, overwritten);
    		generateUiPages(name, overwritten);
		}
    }

    /**
     * 获取模板文件的classpath路径
     * @param tplFilename
     * @param hasSuffix
     * @return
     */
    String parseTplFilePath(String tplFilename, boolean hasSuffix) {
    	// Example: mybatisPlus true, "EntityBean", hasSuffix false gives
    	// "plugin/templates/mybatisplus/EntityBean.ftl". When hasSuffix is true the name is used
    	// as given, such as "viewList.ftl".
    	String pathPrefix = isMybatisPlus() ? Strings.concat(TPL_PATH_PREFIX, MY_BATIS_PLUS_DIR) : TPL_PATH_PREFIX;
    	return hasSuffix ? Strings.concat(pathPrefix, tplFilename) : Strings.concat(pathPrefix, tplFilename, TPL_NAME_SUFFIX);
    }
    
    /**
     * Renders a page in two passes. First, Freemarker runs the template with pageMeta and writes
     * the output to the destination. Then that output is read back, its escape markers are turned
     * into Freemarker syntax for the generated page, and ${...} placeholders are replaced from
     * paramMap. Directives meant for the generated page thus survive the first render.
     */
    void generateFreemarkerTplFile(String name, boolean overwritten, Map<String/*占位符*/, String/*value*/> paramMap, 
    		String tplFilename, String destFilename) throws Exception {
    	// The alias becomes the page subfolder name, so each entity's pages live in their own
    	// directory.
    	String entityAlias = Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name);
    	// page.freemarker.path overrides the default, which is the API controller output
    	// directory.
    	String parentPath = paramConfigMap.getOrDefault("page.freemarker.path", getControllerPath());
        // Example: parentPath "views/", alias "user", destFilename "list.ftl" give
        // "views/user/list.ftl". parentPath is joined to the alias with no separator, so it must
        // end with one.
        String destPath = Strings.concat(parentPath + entityAlias, "/", destFilename);
        // An existing page is kept unless overwritten is true.
        if (!overwritten && new File(destPath).exists()) {
            return;
        }
        // The destination file is created before rendering so that Freemarker can write into it.
        File destFile = FileUtil.createFile(destPath);
        String tplFilepath = parseTplFilePath(tplFilename, true);
        File tplFile = FileUtil.getClasspathFile(tplFilepath);
        // The template's parent directory is handed to FreemarkerUtil along with the bare template
        // name, so includes inside the template resolve against that folder.
        File tplDir = tplFile.getParentFile();
        
        // Null when the entity has no view_list.properties entries. The template then receives a
        // null pageMeta.
        PageMetadata pageMetadata = entityAndPageMetadataMap.get(name);
        Map<String, Object> pageParamMap = Maps.createMap("pageMeta", pageMetadata);
        FreemarkerUtil.renderFreemarkerFile(tplDir, tplFilename, destFile, pageParamMap, charset);
        
        // The first-pass output is read back from disk because the second pass works on the
        // rendered text, not on the template.
        String content =  FileUtil.readAsString(new File(destPath), charset);
        content = Strings.replace(content, "@INC@L", "<#include");
        content = Strings.replace(content, "@INC@R", "/>");
        content = Strings.replace(content, "@if_start@", "<#if");
        content = Strings.replace(content, "@if_end@", "</#if>");
        content = Strings.replace(content, "@P@L", "${"); // ${占位符
        content = Strings.replace(content, "@P@R", "}"); // 占位符}
        // The placeholder pass comes last, so ${Entity}-style tokens in the first-pass output are
        // replaced, while the ${ produced from @P@L markers stays in the result as Freemarker
        // syntax.
        String finalContent = Strings.parseTemplateText(content, paramMap);
        FileUtil.writeText(destPath, finalContent, charset);
        Systems.format("generated DONE\t\t{} => {}", name, destFilename);
    }
    
    /**
     * 生成list页面
     * @param name
     * @param overwritten
     * @throws Exception
     */
    public void generateUiPages(String name, boolean overwritten) throws Exception {
    	// All three pages share one placeholder map. Each page is skipped separately when it
    	// already exists and overwritten is false.
    	Map<String, String> map = new HashMap<>();
        map.put("${Entity}", name);
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${full_lower_entity}", name.toLowerCase());
        // Must match the alias computed in generateFreemarkerTplFile, which chooses the directory
        // the pages land in.
        String entityAlias = Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name);
        map.put("${entityAlias}", entityAlias);
        resetParamMap(map);
    	// Template names already end in .ftl, which is why generateFreemarkerTplFile resolves them
    	// with hasSuffix true.
    	generateFreemarkerTplFile(name, overwritten, map, "viewList.ftl", "list.ftl");
    	generateFreemarkerTplFile(name, overwritten, map, "modalAdd.ftl", "modalAdd.ftl");
    	generateFreemarkerTplFile(name, overwritten, map, "modalUpdate.ftl", "modalUpdate.ftl");
    }

    /**
     * 生成crud视图控制器
     * @param name
     * @param overwritten
     * @throws Exception
     */
    public void generatePageController(String name, boolean overwritten) throws Exception {
    	// Writes <Entity>PageController.java from the PageController template.
    	// page.controller.path overrides the default directory, which is the API controller path.
    	Map<String, String> map = new HashMap<>();
        map.put("${Entity}", name);
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${full_lower_entity}", name.toLowerCase());
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));
        resetParamMap(map);

        String controllerText = readTpl("PageController");
        String parentPath = paramConfigMap.getOrDefault("page.controller.path", getControllerPath());
        String pageControllerPath = Strings.concat(parentPath, name, "PageController.java");
        createFile(overwritten, controllerText, pageControllerPath, map);
        Systems.format("generated DONE\t\t{}PageController.java", name);
    }
    
    /**
     * 根据实体名称生成对应的ServiceInterface类
     *
     * @param name           实体名称
     * @param overwritten
     * @throws Exception
     */
    public void generateOneServiceInterface(String name, boolean overwritten) throws Exception {

        // Builds both the service interface and its implementation from one map. The MyBatis-Plus
        // branch adds select-by methods and optimistic-lock update bodies. Without it, only the
        // select-by placeholders are put, both empty, and the two update placeholders are never
        // put.
        Map<String, String> map = new HashMap<String, String>();
        // 实体名称，大写格式如： Youthauth
        map.put("${Entity}", name);
        // 实体名称，小写格式如： youthauth
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));
        FieldCond fc = entityAndFieldsCondMap.get(name);

        StringBuilder select_by = new StringBuilder();
        StringBuilder select_by_impl = new StringBuilder();
        // Everything inside this branch depends on metadata filled by the bean step: column Java
        // types for select-by, and tableFlagMap for the version and attributes checks.
        if (isMybatisPlus()) {
            if (null != fc && Collections.isNotEmpty(fc.getSelectby())) {
                initSelectByMethods(name, fc, select_by, select_by_impl);
            }

            // 乐观锁更新支持
            String table = getTableNameByEntity(name);
            StringBuilder update_with_version = new StringBuilder();
            StringBuilder update_attributes_method = new StringBuilder();
            // With a version column, the emitted update runs only when the entity carries a
            // version. It saves the old value, increments the entity's version, and updates where
            // id and version equal the old value. Example: version 3 is written as 4 only if the
            // row still has 3, and the method returns whether any row changed.
            if (null != tableFlagMap.get(table) && null != tableFlagMap.get(table).get("version")) {
                update_with_version
                        .append(LINE_SEPARATER)
                        .append("\t\t").append("if (null != ").append(Strings.uncapitalize(name)).append(getEntitySuffix()).append(".getVersion()) {").append(LINE_SEPARATER);
                update_with_version
                        .append("\t\t\t\t\t").append("long prevVer = ").append(Strings.uncapitalize(name)).append(getEntitySuffix()).append(".getVersion();").append(LINE_SEPARATER);
                update_with_version
                        .append("\t\t\t\t\t")
                        .append(Strings.uncapitalize(name)).append(getEntitySuffix()).append(".setVersion(prevVer + 1);").append(LINE_SEPARATER);

                update_with_version
                        .append("\t\t\t\t\t")
                        .append("UpdateWrapper<").append(name).append(getEntitySuffix()).append(">").
                        append(" updateWrapper = new UpdateWrapper<>();").append(LINE_SEPARATER);
                // The id and version column names are written literally as "id" and "version", so
                // the table must use those exact names.
                update_with_version
                        .append("\t\t\t\t\t")
                        .append("updateWrapper.eq(\"id\", ").append(Strings.uncapitalize(name)).append(getEntitySuffix()).append(".getId()).eq(\"version\", prevVer);").append(LINE_SEPARATER);
                // The mapper variable is the lower-camel entity name plus the DAO suffix, for
                // example userDAO, and must match the field name used in the ServiceImpl template.
                update_with_version
                        .append("\t\t\t\t\t")
                        .append("int num = ").append(Strings.uncapitalize(name)).append(getDaoSuffix()).append(".update(").append(Strings.uncapitalize(name)).append(getEntitySuffix()).append(", updateWrapper);").append(LINE_SEPARATER);
                update_with_version
                        .append("\t\t\t\t\t")
                        .append("return num > 0;").append(LINE_SEPARATER).append("\t\t\t\t}");
            }

            // Needs both attributes and version columns. The emitted method rejects a blank
            // attributes value, requires a positive id, and updates only attributes and an
            // incremented version. The version condition applies only when the incoming version is
            // non-null.
            if (null != tableFlagMap.get(table) && null != tableFlagMap.get(table).get("attributes") && null != tableFlagMap.get(table).get("version")) {
                update_attributes_method
                        .append("\t    ")
                        .append("if (Strings.isBlank(" + getEntityVar(Strings.uncapitalize(name)) + ".getAttributes())) {").append(LINE_SEPARATER);
                update_attributes_method.append("\t    \t    ").append("return false;").append(LINE_SEPARATER);
                update_attributes_method.append("\t    ").append("}").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("BizObjects.requireNotNullGtZero(" + getEntityVar(Strings.uncapitalize(name)) + ".getId(), \"主键ID不能为空\");").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("Long ver = " + getEntityVar(Strings.uncapitalize(name)) + ".getVersion();").append(LINE_SEPARATER);

                update_attributes_method.append("\t    // 1. 匹配主键ID查询条件").append(LINE_SEPARATER);
                // getEntityVar(name) gives the class name, such as UserDO, while getEntityVar
                // applied to the uncapitalized name gives the parameter name, such as userDO.
                update_attributes_method
                        .append("\t    ")
                        .append("UpdateWrapper<" + getEntityVar(name) + "> updateWrapper = new UpdateWrapper<>();").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("updateWrapper.eq(\"id\", " + getEntityVar(Strings.uncapitalize(name)) + ".getId()).eq(null != ver, \"version\", ver);").append(LINE_SEPARATER);

                update_attributes_method.append("\t    // 2. 将满足条件的记录更新字段").append(LINE_SEPARATER);
                update_attributes_method.append("\t    ").append(getEntityVar(name) + " entity = new " + getEntityVar(name) + "();").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("entity.setAttributes(" + getEntityVar(Strings.uncapitalize(name)) + ".getAttributes());").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("if (null != ver) {").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    \t\t")
                        .append("entity.setVersion(ver + 1);").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("}").append(LINE_SEPARATER);

                update_attributes_method.append("\t    // 3. 执行更新").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("int result = " + Strings.uncapitalize(name) + getDaoSuffix() + ".update(entity, updateWrapper);").append(LINE_SEPARATER);
                update_attributes_method
                        .append("\t    ")
                        .append("return result > 0;").append(LINE_SEPARATER);
            } else {
                // Tables without both columns get a method body that always throws, so the
                // generated service still compiles.
                update_attributes_method.append("throw new UnsupportedOperationException(\"不支持当前数据库操作!\");");
            }
            // These two placeholders are put only in MyBatis-Plus mode. The plain templates are
            // read without them.
            map.put("${update_with_version}", update_with_version.toString());
            map.put("${update_attributes_method}", update_attributes_method.toString());
        }
        // Always put, even when empty, so the select-by tokens are replaced in both modes.
        map.put("${select_by_segment}", select_by.toString());
        map.put("${select_by_segment_impl}", select_by_impl.toString());
        resetParamMap(map);

        // Both files are written from the same map. Each is kept separately when it already exists
        // and overwritten is false.
        String serviceApiText = readTpl("ServiceInterface");
        String serviceApiPath = Strings.concat(getServiceInterfacePath(), name, "Service.java");
        createFile(overwritten, serviceApiText, serviceApiPath, map);
        Systems.format("generated DONE\t\t{}Service.java", name);

        String serviceImplText = readTpl("ServiceImpl");
        String serviceImplPath = Strings.concat(getServiceImplPath(), name, "ServiceImpl.java");
        createFile(overwritten, serviceImplText, serviceImplPath, map);
        Systems.format("generated DONE\t\t{}ServiceImpl.java", name);
    }
    
    /**
     * 根据实体名称生成对应的ApiController类
     *
     * @param name           实体名称
     * @param overwritten
     * @throws Exception
     */
    public void generateOneController(String name, boolean overwritten) throws Exception {

        // Writes <Entity>Controller.java into the API controller path. It reads only name-derived
        // values and the table description, so it needs no column metadata.
        Map<String, String> map = new HashMap<String, String>();
        // 实体名称，大写格式如： Youthauth
        map.put("${Entity}", name);
        // 实体名称，小写格式如： youthauth
        map.put("${entity}", Strings.uncapitalize(name));
        // 实体对应的表的描述
        String table = entityAndTableMap.get(name);
        // tableDescMap stays empty until a connection has been set.
        map.put("${entity_table_desc}", tableDescMap.getOrDefault(Strings.noneNull(table), ""));
        // 全部小写
        map.put("${full_lower_entity}", name.toLowerCase());
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));
        resetParamMap(map);

        String controllerText = readTpl("ApiController");
        String controllerPath = Strings.concat(getControllerPath(), name, "Controller.java");
        createFile(overwritten, controllerText, controllerPath, map);
        Systems.format("generated DONE\t\t{}Controller.java", name);
    }
    
    /**
     * 根据实体名称和表生成对应的实体类
     *
     * @param name           实体名称
     * @param overwritten
     * @throws Exception
     */
    public void generateOneBean(String name, boolean overwritten) throws Exception {

        // The output path is the entity path plus name, entity suffix and .java, for example User
        // with DO gives UserDO.java.
        String entityBeanText = readTpl("EntityBean");

        String daoPath = Strings.concat(getEntityPath(), name, getEntitySuffix(), ".java");
        Map<String, String> map = new HashMap<String, String>();
        String tableName = entityAndTableMap.get(name);
        map.put("${entity_table}", tableName);
        // 实体名称，大写格式如： Youthauth
        map.put("${Entity}", name);
        // 实体名称，小写格式如： youthauth
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));

        /* 特殊处理的参数 */
        resetParamMap(map);
        // Called after resetParamMap so that the column-derived placeholders are added to the
        // shared ones. The raw template text is passed so that plain MyBatis mode can detect
        // whether the bean extends a base class.
        setBeanParamForEntityBean(tableName, map, entityBeanText);

        createFile(overwritten, entityBeanText, daoPath, map);

        Systems.format("generated DONE\t\t{}{}.java", name, getEntitySuffix());
    }

    /**
     * 根据实体名称和表生成对应的实体查询类
     *
     * @param name           实体名称
     * @param overwritten
     * @throws Exception
     */
    public void generateOneBeanQuery(String name, boolean overwritten) throws Exception {

        // Writes <Entity>Query.java. Each condition type from the mapping becomes a typed field
        // with getter and setter. The five init* calls all append to the same getter_setter buffer
        // in the order eq, in, notin, like, notlike.
        String text = readTpl("EntityBeanQuery");

        String queryPath = Strings.concat(getEntityQueryPath(), name, "Query.java");
        Map<String, String> map = new HashMap<String, String>();
        // 实体名称，大写格式如： Youthauth
        map.put("${Entity}", name);
        // 实体名称，小写格式如： youthauth
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));

        // Every buffer stays empty when the entity has no FieldCond, so its placeholder is
        // replaced with "".
        StringBuilder eq_query = new StringBuilder();
        StringBuilder in_query = new StringBuilder();
        StringBuilder notin_query = new StringBuilder();
        StringBuilder like_query = new StringBuilder();
        StringBuilder notlike_query = new StringBuilder();
        StringBuilder getter_setter = new StringBuilder();
        FieldCond fc = entityAndFieldsCondMap.get(name);

        // These calls index entityTableColDescMap and entityTableColJavaTypeMap by entity. When
        // the entity has conditions, its bean must already have been generated with a connection.
        initEqQuery(name, fc, eq_query, getter_setter);
        initInQuery(name, fc, in_query, getter_setter);
        initNotInQuery(name, fc, notin_query, getter_setter);
        initLikeQuery(name, fc, like_query, getter_setter);
        initNotLikeQuery(name, fc, notlike_query, getter_setter);

        map.put("${eq_query}", eq_query.toString());
        map.put("${in_query}", in_query.toString());
        map.put("${notin_query}", notin_query.toString());
        map.put("${like_query}", like_query.toString());
        map.put("${notlike_query}", notlike_query.toString());
        map.put("${getter_setter}", getter_setter.toString());

        // MyBatis-Plus query beans also get QueryWrapper lines built from the same condition
        // lists.
        if (isMybatisPlus()) {
            setParamForMybatisQueryWrapper(fc, map);
        }

        resetParamMap(map);
        createFile(overwritten, text, queryPath, map);
        Systems.format("generated DONE\t\t{}Query.java", name);
    }
    
    /**
     * 根据实体名称生成对应的DAO接口类
     *
     * @param name           实体名称
     * @param overwritten
     * @throws IOException
     */
    public void generateOneDaoInterface(String name, boolean overwritten) throws IOException {

        // Writes the DAO interface from the DaoInterface template, for example User with suffix
        // DAO gives UserDAO.java. It uses only name-derived and shared placeholders.
        String daoText = readTpl("DaoInterface");

        // The file name must agree with the mapper variable names built in
        // generateOneServiceInterface, which use the same DAO suffix.
        String daoPath = Strings.concat(getDaoInterfacePath(), name, getDaoSuffix(), ".java");
        Map<String, String> map = new HashMap<String, String>();
        // 实体名称，大写格式如： Youthauth
        map.put("${Entity}", name);
        // 实体名称，小写格式如： youthauth
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));
        resetParamMap(map);

        createFile(overwritten, daoText, daoPath, map);

        Systems.format("generated DONE\t\t{}{}.java", name, getDaoSuffix());
    }

    /**
     * 根据实体名称和表生成对应的ORM_XML
     *
     * @param name           实体名称
     * @param overwritten
     * @throws Exception
     */
    public void generateOneOrmXml(String name, boolean overwritten) throws Exception {
        // Returns early when no entities were configured, before any template is read.
        if (null == entityAndTableMap || 0 >= entityAndTableMap.size()) {
            return;
        }
        // Null when the name is not a configured entity. The file name then becomes "null" plus
        // the suffix, unless camel-case naming is on.
        String tableName = entityAndTableMap.get(name);

        String ormXmlText = readTpl("orm_mapping_xml");

        /*
         * ORM_XML的文件名默认按照表名来，配置了驼峰文件名时按照实体名称来
         */
        String filename = isMapperXmlFilenameCamelCase() ? name : tableName;
        // Example: ormXmlPath "res/mapper/", table t_user, default extension give
        // "res/mapper/t_user.mapper.xml". With camel case on, the result is
        // "res/mapper/User.mapper.xml".
        String ormXmlPath = Strings.concat(getOrmXmlPath(), filename, getMapperFileSuffix());
        Map<String, String> map = new HashMap<String, String>();
        // 实体名称，大写格式如： Youthauth
        map.put("${Entity}", name);
        // 实体名称，小写格式如： youthauth
        map.put("${entity}", Strings.uncapitalize(name));
        map.put("${entity_table}", tableName);
        map.put("${entityAlias}", Strings.isBlank(entityAndAliasMap.get(name)) ? name.toLowerCase() : entityAndAliasMap.get(name));
        resetParamMap(map);

        /* 特殊处理的参数 */
        setParamForOrmXml(tableName, map);

        createFile(overwritten, ormXmlText, ormXmlPath, map);

        Systems.format("generated DONE\t\t{}{}", tableName, getMapperFileSuffix());
    }

    /**
     * True only when the table has all six audit columns: creator, modifier, created_time,
     * modified_time, version and attributes. Only then does a MyBatis-Plus bean extend the base
     * entity and drop those fields. Names are matched exactly as the driver reports them.
     */
    boolean mybatisPlusBeanExtendsBase(String table) {
        return (null != tableFlagMap.get(table)
                && hasColumn(table, "creator") && hasColumn(table, "modifier")
                && hasColumn(table, "modifier") && hasColumn(table, "created_time")
                && hasColumn(table, "modified_time") && hasColumn(table, "version")
                && hasColumn(table, "attributes"));
    }

    /**
     * A table whose columns have never been read has no entry, so every column reports false.
     */
    boolean hasColumn(String table, String column) {
        return (null != tableFlagMap.get(table) && null != tableFlagMap.get(table).get(column));
    }

    /**
     * Reads the table's columns twice: first to record which columns exist, which the base-class
     * decision needs, then to build fields, getters and setters and the per-entity type and
     * description maps. Without a connection it returns before any placeholder is set.
     */
    void setBeanParamForEntityBean(String tableName, Map<String, String> map, String entityBeanText) throws Exception {
        if (null == getConnection()) {
            return;
        }
        // The connection's catalog serves as the database name for getColumns. A driver that
        // reports a different catalog finds no columns, and the check below then fails.
        String dbName = getConnection().getCatalog();
        DatabaseMetaData dmd = getConnection().getMetaData();
        // The MyBatis-Plus base-class check reads tableFlagMap, so the table's columns are entered first.
        ResultSet flagRet = dmd.getColumns(dbName, "%", tableName, "%");
        while (flagRet.next()) {
            // Marks each column as present under this table, creating the inner map on first use.
            // Repeated runs for the same table only rewrite true values.
            Maps.put(tableFlagMap, false, tableName, flagRet.getString("COLUMN_NAME"), true);
        }
        flagRet.close();
        // 生成的实体是否继承BaseEntity
        boolean extendsBaseEntity = isMybatisPlus() ? mybatisPlusBeanExtendsBase(tableName) : (entityBeanText.indexOf(" extends ") > 0);

        // The second metadata query reopens the column list because the first result set has
        // already been read to the end.
        ResultSet colRet = dmd.getColumns(dbName, "%", tableName, "%");
        StringBuilder fields = new StringBuilder();
        StringBuilder methods = new StringBuilder();
        Map<String/*columnName*/, String/*column's java property type*/> colJavaTypeMap = new HashMap<String, String>();
        Map<String/*columnName*/, String/*column's description*/> colDescMap = new HashMap<String, String>();
        while (colRet.next()) {
            String columnName = colRet.getString("COLUMN_NAME");
            String columnDesc = colRet.getString("REMARKS");
            colDescMap.put(columnName, columnDesc);

            // DATA_TYPE is a java.sql.Types code. It is read as a string and parsed, so a
            // non-numeric value throws NumberFormatException.
            Integer columnType = Integer.valueOf(colRet.getString("DATA_TYPE"));
            String type = "String";
            String upperField = Strings.getJavaClassnameOrMethodname(columnName);
            // DECIMAL and NUMERIC become java.math.BigDecimal. Any type not listed keeps the default String.
            if (BizObjects.contains(new Integer[] {Types.BIT, Types.INTEGER, Types.TINYINT, Types.SMALLINT, Types.SMALLINT }, columnType)) {
                type = "Integer";
            } else if (Objects.equals(Types.BIGINT, columnType)) {
                type = "Long";
            } else if (Objects.equals(Types.REAL, columnType) || Objects.equals(Types.FLOAT, columnType)) {
                type = "Float";
            } else if (Objects.equals(Types.DOUBLE, columnType)) {
                type = "Double";
            } else if (BizObjects.contains(new Integer[] { Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR }, columnType)) {
                type = "String";
            } else if (BizObjects.contains(new Integer[] { Types.DECIMAL, Types.NUMERIC }, columnType)) {
                type = "java.math.BigDecimal";
            } else if (BizObjects.contains(new Integer[] { Types.DATE, Types.TIME, Types.TIMESTAMP }, columnType)) {
                type = "java.util.Date";
            }
            // The type and description are recorded before the inherited-column skip, so query
            // conditions may still name audit columns.
            colJavaTypeMap.put(columnName, type);
            // When the bean extends the base class, the timestamp columns (case-insensitive) and
            // creator, modifier, version and attributes (exact case) get no field or accessor,
            // since they come from the base class.
            if (extendsBaseEntity && (Strings.equalsIgnoreCase(columnName, getGmtCreateColName())
                    || Strings.equalsIgnoreCase(columnName, getGmtModifyColName())
                    || BizObjects.contains(new String[] {"creator", "modifier", "version", "attributes" }, columnName))) {
                continue;
            }

            if (isMybatisPlus()) {
                String propertyKey = Strings.uncapitalize(upperField);
                // A description containing "[", "-" or "]" also gets allowableValues from
                // extraAllowableValues. A description that only contains "-", such as
                // "max-length", gets allowableValues="" because there are no brackets.
                if (Strings.containsAny(columnDesc, new String[] {"[", "-", "]"})) {
                    fields.append("\t").append("@Schema(description = \"" + columnDesc).append("\", allowableValues=\"").append(extraAllowableValues(columnDesc) + "\")");
                } else {
                    fields.append("\t").append("@Schema(description = \"").append(Strings.noneNull(columnDesc)).append("\")");
                }
                // The property named id gets auto-increment @TableId. The listed modification-time
                // property names get @TableField(update = "now()") so that updates set them in
                // SQL.
                if (Strings.equals("id", propertyKey)) {
                    fields.append("\t ").append(LINE_SEPARATER).append("\t").append("@TableId(type = IdType.AUTO)").append(LINE_SEPARATER);
                } else if (Strings.equalsAny(propertyKey,
                        new String[]{"updateTime", "updateAt", "modifiedTime", "modifiedAt", "modifyAt",
                                "gmtModified", "gmtModify", "modifyTime", "updatedTime", "updatedAt"})){
                    fields.append("\t ").append(LINE_SEPARATER).append("\t").append("@TableField(update = \"now()\")").append(LINE_SEPARATER);
                } else {
                    fields.append("\t ").append(LINE_SEPARATER);
                }

                // The property name is the column's Java name with its first letter lowered, the
                // same name used by the getters and setters below and by the mapper XML.
                fields.append("\t").append("private " + type + " " + propertyKey + ";").append(LINE_SEPARATER).append(LINE_SEPARATER);
                // Put once for each column that is not skipped, always with the same value. If
                // every column was skipped as inherited, the placeholder is never put.
                map.put("${extends_baseentity}", extendsBaseEntity ? Strings.concat(" extends ", lastOf(getBaseEntityClass()), " ") : " implements Serializable ");
            } else {
                // Plain MyBatis beans get a Javadoc block with the column remark instead of
                // @Schema, and no MyBatis-Plus annotations.
                fields.append("\t").append("/**").append(LINE_SEPARATER).append("\t * ").append(Strings.noneNull(columnDesc)).append(LINE_SEPARATER).append("\t */")
                        .append(LINE_SEPARATER);
                fields.append("\t").append("private " + type + " " + Strings.uncapitalize(upperField) + ";").append(LINE_SEPARATER).append(LINE_SEPARATER);
            }
            // Getters and setters are emitted in both modes, named from the upper-camel column
            // name, for example getX and setX for property x.
            methods.append("\tpublic " + type + " " + "get" + upperField + "() {").append(LINE_SEPARATER);
            methods.append("\t\treturn " + Strings.uncapitalize(upperField) + ";").append(LINE_SEPARATER);
            methods.append("\t}").append(LINE_SEPARATER).append(LINE_SEPARATER);
            methods.append("\tpublic void " + "set" + upperField + "(" + type + " " + Strings.uncapitalize(upperField) + ") {").append(LINE_SEPARATER);
            methods.append("\t\tthis." + Strings.uncapitalize(upperField) + " = " + Strings.uncapitalize(upperField) + ";").append(LINE_SEPARATER);
            methods.append("\t}").append(LINE_SEPARATER).append(LINE_SEPARATER);
        }
        colRet.close();
        // No columns means the table was not found through this connection, such as a wrong table
        // name or catalog, so generation stops with an error rather than writing an empty bean.
        BizObjects.requireTrue(null != colJavaTypeMap && colJavaTypeMap.size() > 0, "请检查当前DB连接是否正确！！！");
        // The two maps are created on first use and kept for the generator's lifetime, and each
        // entity's entry is replaced whenever its bean is regenerated.
        if (null == entityTableColJavaTypeMap) {
            entityTableColJavaTypeMap = new HashMap<String, Map<String, String>>();
        }
        if (null == entityTableColDescMap) {
            entityTableColDescMap = new HashMap<String, Map<String, String>>();
        }
        // The maps are keyed by entity, so the table is mapped back to its entity. This throws if
        // two entities share the table.
        BiMap<String, String> inverseMap = HashBiMap.create(entityAndTableMap).inverse();
        entityTableColDescMap.put(inverseMap.get(tableName), colDescMap);
        entityTableColJavaTypeMap.put(inverseMap.get(tableName), colJavaTypeMap);

        map.put("${entityFields}", fields.toString());
        map.put("${entityGetSetMethods}", methods.toString());
        // Empty when no connection was set before construction finished or when the table had no
        // parsable comment.
        map.put("${entity_table_desc}", tableDescMap.getOrDefault(tableName, ""));
    }

    /**
     * Emits one MyBatis-Plus QueryWrapper line per condition column. Each line passes the raw
     * column name as the SQL column and the query bean's getter as the value, and the condition
     * only applies when the getter's value is non-null or non-empty. Each non-empty block starts
     * every line and ends the block with a line separator.
     */
    void setParamForMybatisQueryWrapper(FieldCond fc, Map<String, String> map)
            throws SQLException {
        StringBuilder eq_query_wrapper = new StringBuilder();
        StringBuilder in_query_wrapper = new StringBuilder();
        StringBuilder notin_query_wrapper = new StringBuilder();
        StringBuilder like_query_wrapper = new StringBuilder();
        StringBuilder notlike_query_wrapper = new StringBuilder();

        if (null != fc && BizObjects.length(fc.eq) > 0) {
            for (String col : fc.eq) {
                String condUpper = Strings.getJavaClassnameOrMethodname(col);
                // The getter name comes from the same upper-camel conversion initEqQuery uses, so
                // the getters called here exist on the generated query bean.
                String format = "\t\tq.eq(null != get{}(), \"{}\", get{}());";
                eq_query_wrapper.append(LINE_SEPARATER).append(Strings.format(format, condUpper, col, condUpper));
            }
            eq_query_wrapper.append(LINE_SEPARATER);
        }
        // In and not-in lines use the InList and NotInList getters and guard them with isNotEmpty,
        // which must be callable from the generated query class.
        if (null != fc && BizObjects.length(fc.in) > 0) {
            for (String col : fc.in) {
                String condUpper = Strings.getJavaClassnameOrMethodname(col) + "InList";
                String format = "\t\tq.in(isNotEmpty(get{}()), \"{}\", get{}());";
                in_query_wrapper.append(LINE_SEPARATER).append(Strings.format(format, condUpper, col, condUpper));
            }
            in_query_wrapper.append(LINE_SEPARATER);
        }
        if (null != fc && BizObjects.length(fc.notin) > 0) {
            for (String col : fc.notin) {
                String condUpper = Strings.concat(Strings.getJavaClassnameOrMethodname(col), "NotInList");
                String format = "\t\tq.notIn(isNotEmpty(get{}()), \"{}\", get{}());";
                notin_query_wrapper.append(LINE_SEPARATER).append(Strings.format(format, condUpper, col, condUpper));
            }
            notin_query_wrapper.append(LINE_SEPARATER);
        }
        // Like and not-like lines use the Like and NotLike getters. An empty string still passes
        // the null check.
        if (null != fc && BizObjects.length(fc.like) > 0) {
            for (String col : fc.like) {
                String condUpper = Strings.concat(Strings.getJavaClassnameOrMethodname(col), "Like");
                String format = "\t\tq.like(null != get{}(), \"{}\", get{}());";
                like_query_wrapper.append(LINE_SEPARATER).append(Strings.format(format, condUpper, col, condUpper));
            }
            like_query_wrapper.append(LINE_SEPARATER);
        }
        if (null != fc && BizObjects.length(fc.notlike) > 0) {
            for (String col : fc.notlike) {
                String condUpper = Strings.concat(Strings.getJavaClassnameOrMethodname(col), "NotLike");
                String format = "\t\tq.notLike(null != get{}(), \"{}\", get{}());";
                notlike_query_wrapper.append(LINE_SEPARATER).append(Strings.format(format, condUpper, col, condUpper));
            }
            notlike_query_wrapper.append(LINE_SEPARATER);
        }
        // All five placeholders are always put, so templates can reference them even when the
        // entity has no conditions.
        map.put("${eq_query_wrapper}", eq_query_wrapper.toString());
        map.put("${in_query_wrapper}", in_query_wrapper.toString());
        map.put("${notin_query_wrapper}", notin_query_wrapper.toString());
        map.put("${like_query_wrapper}", like_query_wrapper.toString());
        map.put("${notlike_query_wrapper}", notlike_query_wrapper.toString());
    }

    /**
     * ORM_XML的特殊处理参数
     *
     * @param tableName
     * @param map
     * @throws SQLException
     */
    void setParamForOrmXml(String tableName, Map<String, String> map)
            throws SQLException {
        // Without a connection the XML gets only the shared and name placeholders, and none of the
        // column lists.
        if (null == getConnection()) {
            return;
        }
        // DB名字
        String dbName = getConnection().getCatalog();
        DatabaseMetaData dmd = getConnection().getMetaData();
        // Each column adds to five buffers in one pass: the column list, resultMap entries, update
        // SET clauses and the batch insert column and value lists.
        ResultSet colRet = dmd.getColumns(dbName, "%", tableName, "%");
        StringBuilder columns_mapping = new StringBuilder();
        StringBuilder all_columns = new StringBuilder();
        StringBuilder columns_manage = new StringBuilder();
        StringBuilder batch_insert_columns = new StringBuilder();
        StringBuilder batch_insert_columns_value = new StringBuilder();

        while (colRet.next()) {
            String column_name = colRet.getString("COLUMN_NAME");
            // tableFlagMap gets one entry per column of the table here and in the bean step, which
            // hasColumn, mybatisPlusBeanExtendsBase and the version checks in
            // generateOneServiceInterface read.
            Maps.put(tableFlagMap, false, tableName, column_name, true);
            // The same lower-camel property name as the bean field, so resultMap properties and
            // #{} references match the generated getters and setters.
            String normalFieldName = Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(column_name));
            String realFieldName = normalFieldName;

            if (!isMybatisPlus()) {
                // Plain MyBatis maps the configured timestamp columns (exact case) to gmtCreate
                // and gmtModify, matching a base entity that uses those property names.
                // MyBatis-Plus keeps the normal camel name.
                realFieldName = column_name.equals(getGmtCreateColName()) ? "gmtCreate" : column_name.equals(getGmtModifyColName()) ? "gmtModify" : normalFieldName;
            }

            // Columns keep database order. The trailing comma of the last one is removed after the
            // loop.
            all_columns.append("\t\t").append(column_name).append(",").append(LINE_SEPARATER);
            columns_mapping.append("        ").append("<result property=\"" + realFieldName + "\" column=\"" + column_name + "\" />").append(LINE_SEPARATER);
            // SET clause rules: the modification column is set to now() unless the database
            // manages it, the creation column is never updated, and version is always incremented.
            // id is included only with generateIdFieldSet. Every other column is set only when its
            // property is non-null.
            if (Strings.equalsIgnoreCase(column_name, getGmtModifyColName()) && !isGmtModifyColManagedByDb()) {
                columns_manage.append("\t\t\t").append("<if test=\"1 == 1\">" + getGmtModifyColName() + "=now(),</if>").append(LINE_SEPARATER);
            } else if (Strings.equalsIgnoreCase(column_name, getGmtCreateColName())) {
                // do nothing
            } else if (Strings.equalsIgnoreCase(column_name, "version")) {
                // The 1 == 1 test makes the clause unconditional while keeping it inside an <if>
                // like the others, so MyBatis's <set> handling trims its comma the same way.
                columns_manage.append("\t\t\t").append("<if test=\"1 == 1\">version=version+1,</if>").append(LINE_SEPARATER);
            } else if (generateIdFieldSet || !Strings.equalsIgnoreCase(column_name, "id")) {
                // Example for a column whose property is p: <if test="p != null">col=#{p},</if>,
                // with the raw column on the left of "=".
                columns_manage
                        .append("\t\t\t")
                        .append("<if test=\"" + Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(column_name)) + " != null\">" + column_name + "=#{"
                                + Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(column_name)) + "},</if>").append(LINE_SEPARATER);
            }

            // batch insert columns and value
            setInsertBatchParams(column_name, batch_insert_columns, batch_insert_columns_value);
        }
        colRet.close();

        BiMap<String, String> inverseMap = HashBiMap.create(entityAndTableMap).inverse();
        // Conditions are stored by entity, so the table is mapped back through the inverted map.
        // An unmapped table gives a null FieldCond and empty segments.
        FieldCond fc = entityAndFieldsCondMap.get(inverseMap.get(tableName));
        StringBuilder eq_segment = new StringBuilder();
        StringBuilder like_segment = new StringBuilder();
        StringBuilder notlike_segment = new StringBuilder();
        StringBuilder in_segment = new StringBuilder();
        StringBuilder notin_segment = new StringBuilder();
        // Each eq column becomes an <if> on the property that appends "AND col = #{prop}". The
        // surrounding <where> or filter in the template must absorb the leading AND.
        if (null != fc && BizObjects.length(fc.eq) > 0) {
            for (String col : fc.eq) {
                String eqFilter = Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(col));
                eq_segment.append(LINE_SEPARATER).append("     \t\t").append(Strings.format("<if test=\"{} != null\">", eqFilter));
                eq_segment.append(LINE_SEPARATER).append("\t\t\t    ").append(Strings.format("AND {} = #{{}} ", col, eqFilter));
                eq_segment.append(LINE_SEPARATER).append("     \t\t").append("</if>");
            }
        }

        // Like segments match anywhere in the value through MySQL concat('%', value, '%'), bound
        // to the propLike property.
        if (null != fc && BizObjects.length(fc.like) > 0) {
            for (String col : fc.like) {
                String likeFilter = Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(col)) + "Like";
                like_segment.append(LINE_SEPARATER).append("     \t\t").append(Strings.format("<if test=\"{} != null\">", likeFilter));
                like_segment.append(LINE_SEPARATER).append("\t\t\t    ")
                        .append(Strings.format("AND {} LIKE concat('%', #{{}}, '%') ", col, likeFilter));
                like_segment.append(LINE_SEPARATER).append("     \t\t").append("</if>");
            }
        }
        if (null != fc && BizObjects.length(fc.notlike) > 0) {
            for (String col : fc.notlike) {
                String notlikeFilter = Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(col)) + "NotLike";
                notlike_segment.append(LINE_SEPARATER).append("     \t\t").append(Strings.format("<if test=\"{} != null\">", notlikeFilter));
                notlike_segment.append(LINE_SEPARATER).append("\t\t\t    ")
                        .append(Strings.format("AND {} NOT LIKE concat('%', #{{}}, '%') ", col, notlikeFilter));
                notlike_segment.append(LINE_SEPARATER).append("     \t\t").append("</if>");
            }
        }

        // In segments iterate the propInList collection with a <foreach>. The item name comes from
        // Strings.getClassnameShortFormat(col), and the closing tags keep the <if> guard on a
        // non-null, non-empty list.
        if (null != fc && BizObjects.length(fc.in) > 0) {
            for (String col : fc.in) {
                String inFilter = Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(col)) + "InList";
                in_segment.append(LINE_SEPARATER).append("     \t\t")
                        .append(Strings.format("<if test=\"{} != null and {}.size() > 0\">", inFilter, inFilter));
                in_segment.append(LINE_SEPARATER).append("\t\t\t    ").append(Strings.format("AND {} IN", col));
                in_segment.append(LINE_SEPARATER).append("\t\t\t    ").append(
                        Strings.format("<foreach item=\"{}\" index=\"index\" collection=\"{}\" open=\"(\" separator=\",\" close=\")\">",
                                Strings.getClassnameShortFormat(col), inFilter));
                in_segment.append(LINE_SEPARATER).append("                \t  ").append("#{").append(Strings.getClassnameShortFormat(col)).append("}");
                in_segment.append(LINE_SEPARATER).append("\t\t\t    ").append("</foreach>");
                in_segment.append(LINE_SEPARATER).append("     \t\t").append("</if>");
            }
        }

        // Not-in blocks are appended to in_segment, the same buffer as the in blocks, so
        // ${in_segment} holds both and ${notin_segment} stays empty.
        if (null != fc && BizObjects.length(fc.notin) > 0) {
            for (String col : fc.notin) {
                String notinFilter = Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(col)) + "NotInList";
                in_segment.append(LINE_SEPARATER).append("     \t\t")
                        .append(Strings.format("<if test=\"{} != null and {}.size() > 0\">", notinFilter, notinFilter));
                in_segment.append(LINE_SEPARATER).append("\t\t\t    ").append(Strings.format("AND {} NOT IN", col));
                in_segment.append(LINE_SEPARATER).append("\t\t\t    ").append(
                        Strings.format("<foreach item=\"{}\" index=\"index\" collection=\"{}\" open=\"(\" separator=\",\" close=\")\">",
                                Strings.getClassnameShortFormat(col), notinFilter));
                in_segment.append(LINE_SEPARATER).append("                \t  ").append("#{").append(Strings.getClassnameShortFormat(col)).append("}");
                in_segment.append(LINE_SEPARATER).append("\t\t\t    ").append("</foreach>");
                in_segment.append(LINE_SEPARATER).append("     \t\t").append("</if>");
            }
        }

        // Example: "\t\tid,\n\t\tname,\n" trims to "id,\n\t\tname," and loses its last comma.
        // Trimming also drops the leading tabs, which the put below adds back.
        if (all_columns.toString().trim().endsWith(",")) {
            all_columns = new StringBuilder(all_columns.toString().trim());
            all_columns.deleteCharAt(all_columns.length() - 1);
        }
        // Both batch buffers gain a comma in the same call, so when one ends with a comma so does
        // the other, and both drop one character together. Example: "name,age," and
        // "#{obj.name},#{obj.age},".
        if (batch_insert_columns.toString().endsWith(",")) {
            batch_insert_columns.deleteCharAt(batch_insert_columns.length() - 1);
            batch_insert_columns_value.deleteCharAt(batch_insert_columns_value.length() - 1);
        }
        map.put("${all_columns}", "\t\t" + all_columns.toString());
        map.put("${columns_mapping}", columns_mapping.toString());
        map.put("${columns_manage}", columns_manage.toString());
        // The column list excludes id and version, matching setInsertBatchParams, so the template
        // must supply neither.
        map.put("${table_columns_exclude_id}", batch_insert_columns.toString());
        map.put("${table_columns_value}", batch_insert_columns_value.toString());
        map.put("${eq_segment}", eq_segment.toString());
        map.put("${like_segment}", like_segment.toString());
        map.put("${notlike_segment}", notlike_segment.toString());
        map.put("${in_segment}", in_segment.toString());
        map.put("${notin_segment}", notin_segment.toString());
    }

    /**
     * Takes the first character of each "_"-separated part, for example "user_name" gives "un". A
     * part with no characters would throw at charAt.
     */
    String shortFormat(String column) {
        String[] array = Strings.splitAndTrim(column, "_");
        StringBuilder sbf = new StringBuilder();
        for (String string : array) {
            sbf.append(string.charAt(0));
        }
        return sbf.toString();
    }

    void initNotLikeQuery(String name, FieldCond fc,
                          StringBuilder notlike_query, StringBuilder getter_setter) {
        if (null != fc && BizObjects.length(fc.notlike) > 0) {
            for (int i = 0; i < fc.notlike.size(); i++) {
                notlike_query.append(LINE_SEPARATER).append("\t");
                // extraColumnDesc keeps only the label before a colon, so "Status: 1-on" gives
                // "Status NOT LIKE 匹配".
                notlike_query.append("@Schema(description = \"" + extraColumnDesc(entityTableColDescMap.get(name).get(fc.notlike.get(i))) + " NOT LIKE 匹配\")").append(LINE_SEPARATER).append("\t");
                notlike_query.append("private ").append(entityTableColJavaTypeMap.get(name).get(fc.notlike.get(i)))
                        .append(" ").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i))))
                        .append("NotLike").append(";").append(LINE_SEPARATER);

                // Each getter and setter ends with a tab so the next member starts indented inside
                // the generated class.
                getter_setter.append("public ").append(entityTableColJavaTypeMap.get(name).get(fc.notlike.get(i))).append(" get").append(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i))).append("NotLike() {").append(LINE_SEPARATER).append("\t").append("\t").append("return this.")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i)))).append("NotLike;").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");

                getter_setter.append("public void set").append(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i))).append("NotLike(")
                        .append(entityTableColJavaTypeMap.get(name).get(fc.notlike.get(i))).append(" ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i)))).append("NotLike) {").append(LINE_SEPARATER).append("\t").append("\t")
                        .append("this.").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i)))).append("NotLike = ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notlike.get(i)))).append("NotLike").append(";").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");
            }
        }
    }

    /**
     * Same as the not-like builder, but for like columns: a prop+Like field of the column's own
     * type, with its accessors.
     */
    void initLikeQuery(String entityName, FieldCond fc,
                       StringBuilder like_query, StringBuilder getter_setter) {
        if (null != fc && BizObjects.length(fc.like) > 0) {
            for (int i = 0; i < fc.like.size(); i++) {
                like_query.append(LINE_SEPARATER).append("\t");
                like_query.append("@Schema(description = \"" + extraColumnDesc(entityTableColDescMap.get(entityName).get(fc.like.get(i))) + " LIKE 匹配\")").append(LINE_SEPARATER).append("\t");
                like_query.append("private ").append(entityTableColJavaTypeMap.get(entityName).get(fc.like.get(i)))
                        .append(" ").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.like.get(i))))
                        .append("Like").append(";").append(LINE_SEPARATER);

                getter_setter.append("public ").append(entityTableColJavaTypeMap.get(entityName).get(fc.like.get(i))).append(" get").append(Strings.getJavaClassnameOrMethodname(fc.like.get(i))).append("Like() {").append(LINE_SEPARATER).append("\t").append("\t").append("return this.")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.like.get(i)))).append("Like;").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");

                getter_setter.append("public void set").append(Strings.getJavaClassnameOrMethodname(fc.like.get(i))).append("Like(")
                        .append(entityTableColJavaTypeMap.get(entityName).get(fc.like.get(i))).append(" ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.like.get(i)))).append("Like) {").append(LINE_SEPARATER).append("\t").append("\t")
                        .append("this.").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.like.get(i)))).append("Like = ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.like.get(i)))).append("Like").append(";").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");
            }
        }
    }

    /**
     * Not-in conditions take a list of values, so the field type is java.util.List<T>, with T the
     * column's mapped Java type, named prop+NotInList. Those are the names the XML and
     * QueryWrapper code read.
     */
    void initNotInQuery(String entityName, FieldCond fc,
                        StringBuilder notin_query, StringBuilder getter_setter) {
        if (null != fc && BizObjects.length(fc.notin) > 0) {
            for (int i = 0; i < fc.notin.size(); i++) {
                notin_query.append(LINE_SEPARATER).append("\t");
                notin_query.append("@Schema(description = \"" + extraColumnDesc(entityTableColDescMap.get(entityName).get(fc.notin.get(i))) + " NOT IN 查询\")").append(LINE_SEPARATER).append("\t");
                // The fully qualified java.util.List lets the field compile whether or not the
                // template imports List.
                notin_query.append("private ").append("java.util.List<").append(entityTableColJavaTypeMap.get(entityName).get(fc.notin.get(i)))
                        .append("> ").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notin.get(i))))
                        .append("NotInList").append(";").append(LINE_SEPARATER);

                getter_setter.append("public ").append("java.util.List<").append(entityTableColJavaTypeMap.get(entityName).get(fc.notin.get(i))).append("> get").append(Strings.getJavaClassnameOrMethodname(fc.notin.get(i))).append("NotInList() {").append(LINE_SEPARATER).append("\t").append("\t").append("return this.")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notin.get(i)))).append("NotInList;").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");

                getter_setter.append("public void set").append(Strings.getJavaClassnameOrMethodname(fc.notin.get(i))).append("NotInList(")
                        .append("java.util.List<").append(entityTableColJavaTypeMap.get(entityName).get(fc.notin.get(i))).append("> ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notin.get(i)))).append("NotInList) {").append(LINE_SEPARATER).append("\t").append("\t")
                        .append("this.").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notin.get(i)))).append("NotInList = ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.notin.get(i)))).append("NotInList").append(";").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");
            }
        }
    }

    /**
     * Builds prop+InList list fields and their accessors. These names must match the InList names
     * in the XML and QueryWrapper code.
     */
    void initInQuery(String entityName, FieldCond fc,
                     StringBuilder in_query, StringBuilder getter_setter) {
        if (null != fc && BizObjects.length(fc.in) > 0) {
            for (int i = 0; i < fc.in.size(); i++) {
                in_query.append(LINE_SEPARATER).append("\t");
                in_query.append("@Schema(description = \"" + extraColumnDesc(entityTableColDescMap.get(entityName).get(fc.in.get(i))) + " IN 查询\")").append(LINE_SEPARATER).append("\t");
                in_query.append("private ").append("java.util.List<").append(entityTableColJavaTypeMap.get(entityName).get(fc.in.get(i)))
                        .append("> ").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.in.get(i))))
                        .append("InList").append(";").append(LINE_SEPARATER);

                getter_setter.append("public ").append("java.util.List<").append(entityTableColJavaTypeMap.get(entityName).get(fc.in.get(i))).append("> get").append(Strings.getJavaClassnameOrMethodname(fc.in.get(i))).append("InList() {").append(LINE_SEPARATER).append("\t").append("\t").append("return this.")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.in.get(i)))).append("InList;").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");

                getter_setter.append("public void set").append(Strings.getJavaClassnameOrMethodname(fc.in.get(i))).append("InList(")
                        .append("java.util.List<").append(entityTableColJavaTypeMap.get(entityName).get(fc.in.get(i))).append("> ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.in.get(i)))).append("InList) {").append(LINE_SEPARATER).append("\t").append("\t")
                        .append("this.").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.in.get(i)))).append("InList = ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.in.get(i)))).append("InList").append(";").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");
            }
        }
    }

    /**
     * Eq fields use the plain property name, matching what the XML eq test and the select-by
     * builder call. Unlike the other builders, the full description is kept and allowableValues
     * may be added.
     */
    void initEqQuery(String entityName, FieldCond fc,
                     StringBuilder eq_query, StringBuilder getter_setter) {
        if (null != fc && BizObjects.length(fc.eq) > 0) {
            for (int i = 0; i < fc.eq.size(); i++) {
                // The first field gets no leading newline or tab, so the template controls its
                // indentation. Later fields start on a new, indented line.
                if (i > 0) {
                    eq_query.append(LINE_SEPARATER).append("\t");
                }
                String desc = entityTableColDescMap.get(entityName).get(fc.eq.get(i));
                // Any of "[", "-" or "]" triggers allowableValues. A description with a dash but
                // no brackets gets an empty list.
                if (Strings.containsAny(desc, new String[] {"[", "-", "]"})) {
                    eq_query.append("@Schema(description = \"" + desc).append("\", allowableValues=\"").append(extraAllowableValues(desc) + "\")").append(LINE_SEPARATER).append("\t");
                } else {
                    eq_query.append("@Schema(description = \"" + desc + "\")").append(LINE_SEPARATER).append("\t");
                }

                eq_query.append("private ").append(entityTableColJavaTypeMap.get(entityName).get(fc.eq.get(i)))
                        .append(" ").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.eq.get(i))))
                        .append(";").append(LINE_SEPARATER);

                getter_setter.append("public ").append(entityTableColJavaTypeMap.get(entityName).get(fc.eq.get(i))).append(" get").append(Strings.getJavaClassnameOrMethodname(fc.eq.get(i))).append("() {").append(LINE_SEPARATER).append("\t").append("\t").append("return this.")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.eq.get(i)))).append(";").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");

                getter_setter.append("public void set").append(Strings.getJavaClassnameOrMethodname(fc.eq.get(i))).append("(")
                        .append(entityTableColJavaTypeMap.get(entityName).get(fc.eq.get(i))).append(" ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.eq.get(i)))).append(") {").append(LINE_SEPARATER).append("\t").append("\t")
                        .append("this.").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.eq.get(i)))).append(" = ")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.eq.get(i)))).append(";").append(LINE_SEPARATER).append("\t}").append(LINE_SEPARATER).append("\t");
            }
        }
    }

    /**
     * For each selectby column, emits an interface method selectByX(T x) returning the entity
     * bean, and an implementation. The implementation builds an <Entity>Query through its builder,
     * sets the property of the same name, and returns selectOne(q), so the generated query bean
     * must expose that builder property.
     */
    void initSelectByMethods(String entityName, FieldCond fc, StringBuilder select_by, StringBuilder select_by_impl) {
        if (null != fc && BizObjects.length(fc.selectby) > 0) {
            for (int i = 0; i < fc.selectby.size(); i++) {
                if (i > 0) {
                    select_by.append(LINE_SEPARATER).append("\t");
                    select_by_impl.append(LINE_SEPARATER).append(LINE_SEPARATER).append("\t");
                }

                // A null entity suffix is treated as empty here, so the return type is then just
                // the entity name.
                String beanEntityName = Strings.concat(entityName, Objects.toString(getEntitySuffix(), ""));
                select_by.append(beanEntityName).append(" selectBy").append(Strings.getJavaClassnameOrMethodname(fc.selectby.get(i)))
                        .append("(").append(entityTableColJavaTypeMap.get(entityName).get(fc.selectby.get(i)))
                        .append(" " + Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.selectby.get(i)))).append(");").append(LINE_SEPARATER);


                // Implementation methods are separated by a blank line and an indent, while
                // interface signatures get only a newline and an indent.
                select_by_impl.append("@Override").append(LINE_SEPARATER).append("\t");
                select_by_impl.append("public ").append(beanEntityName).append(" selectBy").append(Strings.getJavaClassnameOrMethodname(fc.selectby.get(i)))
                        .append("(").append(entityTableColJavaTypeMap.get(entityName).get(fc.selectby.get(i)))
                        .append(" " + Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.selectby.get(i)))).append(") {").append(LINE_SEPARATER).append("\t").append("\t")
                        .append(entityName).append("Query q = " + entityName + "Query.builder().")
                        .append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.selectby.get(i))))
                        .append("(").append(Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(fc.selectby.get(i)))).append(")").append(".build();").append(LINE_SEPARATER).append("\t")
                        .append("\t").append("return selectOne(q);").append(LINE_SEPARATER).append("\t")
                        .append("}");
            }
        }
    }

    /**
     * id and version are excluded from batch inserts: id is left to the database, and version is
     * skipped. Timestamp columns (case-insensitive) get now(), and every other column binds
     * #{obj.prop}, so the template's foreach item must be named obj.
     */
    void setInsertBatchParams(String column_name, StringBuilder batch_insert_columns, StringBuilder batch_insert_columns_value) {
        if (!Strings.equalsIgnoreCase(column_name, "id") && !Strings.equalsIgnoreCase(column_name, "version")) {
            batch_insert_columns.append(column_name).append(",");
            if (Strings.equalsIgnoreCase(column_name, getGmtCreateColName()) || Strings.equalsIgnoreCase(column_name, getGmtModifyColName())) {
                batch_insert_columns_value.append("now(),");
            } else {
                batch_insert_columns_value.append("#{obj." + Strings.uncapitalize(Strings.getJavaClassnameOrMethodname(column_name)) + "}").append(",");
            }
        }
    }

    /**
     * Turns a full-width colon into ":" and returns the text before the first colon, for example
     * "Status: 1-on" gives "Status". With no colon, or a colon at position 0, the original comment
     * is returned unchanged.
     */
    static String extraColumnDesc(String originalComment) {
        String comment = Strings.replace(originalComment, "：", ":");
        if (comment.indexOf(":") > 0) {
            return Strings.substringBefore(comment, ":");
        }
        return originalComment;
    }

    /**
     * Returns the keys of the first bracketed list, each taken as the text before its "-" and
     * joined with ", ". It returns "" unless both "[" and "]" occur after position 0, or when the
     * bracketed text splits into nothing.
     */
    static String extraAllowableValues(String originalComment) {
        // 11: 跟进类型[1-电话，2-微信，3-QQ，4-其他]
        if (originalComment.indexOf("[") > 0 && originalComment.indexOf("]") > 0) {
            // 1-电话，2-微信，3-QQ，4-其他
            String txt = Strings.substringsBetween(originalComment, "[", "]")[0];
            String[] array = Strings.split(txt);
            if (null != array && array.length > 0) {
                StringBuilder sbf = new StringBuilder();
                for (int i = 0; i < array.length; i++) {
                    // The first key gets no leading separator. Later keys are preceded by ", ",
                    // giving for example "1, 2, 3".
                    if (i > 0) {
                        sbf.append(", ").append(Strings.substringBefore(array[i], "-"));
                    } else {
                        sbf.append(Strings.substringBefore(array[i], "-"));
                    }
                }
                return sbf.toString();
            }
        }
        return "";
    }

    /**
     * 读取模板文件
     *
     * @param tplName
     * @throws IOException
     */
    String readTpl(String tplName) throws IOException {
        // Example: readTpl("ServiceImpl") reads plugin/templates/ServiceImpl.ftl, or its
        // mybatisplus variant when that mode is on, using the configured charset.
        String filepath = parseTplFilePath(tplName, false);
        File file = FileUtil.getClasspathFile(filepath);
        return FileUtil.readAsString(file, charset);
    }

    /**
     * 参数初始化
     *
     * @param map
     */
    void resetParamMap(Map<String, String> map) {
        // Puts the placeholders every template shares: date, year, timestamp, configured packages,
        // base-class names, column names and suffixes. The future_* keys receive the current
        // values.
        String date = DateUtil.currentDate();
        String year = DateUtil.getDate(System.currentTimeMillis())[0] + "";
        map.put("${date}", date);
        map.put("${year}", year);
        map.put("${future_date}", date);
        map.put("${future_year}", year);
        map.put("${datetime}", DateUtil.currentTimestamp());
        map.put("${gmt_create_column}", getGmtCreateColName());
        map.put("${gmt_modify_column}", getGmtModifyColName());
        map.put("${appBasePackage}", getAppBasePackage());
        map.put("${pkClass}", getPkClass());
        map.put("${daoPackage}", getDaoPackage());
        map.put("${entityPackage}", getEntityPackage());
        map.put("${entityQueryPackage}", getEntityQueryPackage());
        map.put("${serviceApiPackage}", getServicePackage());
        map.put("${serviceImplPackage}", getServiceImplPackage());
        map.put("${apiControllerPackage}", getControllerPackage());
        map.put("${projectPackagePrefix}", getProjectPackagePrefix());
        map.put("${baseEntityFullClass}", getBaseEntityClass());
        map.put("${baseEntityClassName}", lastOf(getBaseEntityClass()));
        map.put("${baseQueryFullClass}", getBaseQueryClass());
        map.put("${baseQueryClassName}", lastOf(getBaseQueryClass()));
        map.put("${baseDaoFullClass}", getBaseDaoClass());
        map.put("${baseDaoClassName}", lastOf(getBaseDaoClass()));
        map.put("${gmtCreateColumnName}", getGmtCreateColName());
        map.put("${gmtModifyColumnName}", getGmtModifyColName());
        map.put("${entitySuffix}", getEntitySuffix());
        map.put("${daoSuffix}", getDaoSuffix());
        // A new value is taken for each file, so generated classes get different serialVersionUID
        // values.
        map.put("${serialVersionUID}", UniqueId.getInstance().getUniqTime() + "");
    }

    /**
     * 返回最后一个由分隔符'.'分隔的字符串
     *
     * @param str 例如：java.lang.String
     * @return "String"
     */
    String lastOf(String str) {
        // Example: "java.lang.String" gives "String". A string without dots is returned whole.
        String[] array = Strings.split(str, ".");
        return array[array.length - 1];
    }

    /**
     * 新建文件
     *
     * @param overwritten 当目标文件存在时，是否覆写，true:覆写，false:不覆写
     * @param content
     * @param path
     * @param map
     */
    void createFile(boolean overwritten, String content, String path, Map<String, String> map) {
        // An empty template writes nothing, not even an empty file. Placeholders are replaced
        // before the existence check, and the file is written only when it is absent or
        // overwritten is true.
        String text = null;
        if (Strings.isNotEmpty(content)) {
            text = Strings.parseTemplateText(content, map);
            File file = new File(path);
            // 目标文件已存在，则按照 overwrite 的配置情况做处理
            if (!file.exists() || overwritten) {
                // A failure to create the file is printed to stderr, and the write below is still
                // attempted on the same path.
                try {
                    FileUtil.createFile(file);
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
                FileUtil.writeText(path, text, charset);
            }
        }
    }

    public String getEntityPackage() {
        return entityPackage;
    }

    public void setEntityPackage(String entityPackage) {
        this.entityPackage = entityPackage;
    }

    public String getDaoPackage() {
        return daoPackage;
    }

    public void setDaoPackage(String daoPackage) {
        this.daoPackage = daoPackage;
    }

    public String getMapperFileSuffix() {
        return mapperFileSuffix;
    }

    public void setMapperFileSuffix(String mapperFileSuffix) {
        this.mapperFileSuffix = mapperFileSuffix;
    }

    public String getDaoInterfacePath() {
        return daoInterfacePath;
    }

    public void setDaoInterfacePath(String daoInterfacePath) {
        this.daoInterfacePath = daoInterfacePath;
    }

    public String getOrmXmlPath() {
        return ormXmlPath;
    }

    public void setOrmXmlPath(String ormXmlPath) {
        this.ormXmlPath = ormXmlPath;
    }

    public String getCharset() {
        return charset;
    }

    public boolean isGmtModifyColManagedByDb() {
        return gmtModifyColManagedByDb;
    }

    public void setGmtModifyColManagedByDb(boolean gmtModifyColManagedByDb) {
        this.gmtModifyColManagedByDb = gmtModifyColManagedByDb;
    }

    /**
     * Affects only reads and writes after the call, and not the properties the constructor already
     * loaded.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Setting a connection also reloads tableDescMap from the database. A null connection keeps
     * the previous descriptions.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
        if (null != this.connection) {
            // Table descriptions are loaded only when a connection is set. Bean and controller
            // generation read tableDescMap, which stays empty without a connection.
            tableDescMap = buildTableDescMap();
        }
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    public String getEntityQueryPath() {
        return entityQueryPath;
    }

    public void setEntityQueryPath(String entityQueryPath) {
        this.entityQueryPath = entityQueryPath;
    }

    public String getEntityQueryPackage() {
        return entityQueryPackage;
    }

    public void setEntityQueryPackage(String entityQueryPackage) {
        this.entityQueryPackage = entityQueryPackage;
    }

    public String getGmtCreateColName() {
        return gmtCreateColName;
    }

    public void setGmtCreateColName(String gmtCreateColName) {
        this.gmtCreateColName = gmtCreateColName;
    }

    public String getGmtModifyColName() {
        return gmtModifyColName;
    }

    public void setGmtModifyColName(String gmtModifyColName) {
        this.gmtModifyColName = gmtModifyColName;
    }

    public String getBaseDaoClass() {
        return baseDaoClass;
    }

    public void setBaseDaoClass(String baseDaoClass) {
        this.baseDaoClass = baseDaoClass;
    }

    public String getBaseEntityClass() {
        return baseEntityClass;
    }

    public void setBaseEntityClass(String baseEntityClass) {
        this.baseEntityClass = baseEntityClass;
    }

    public String getBaseQueryClass() {
        return baseQueryClass;
    }

    public void setBaseQueryClass(String baseQueryClass) {
        this.baseQueryClass = baseQueryClass;
    }

    public String getPkClass() {
        return pkClass;
    }

    public void setPkClass(String pkClass) {
        this.pkClass = pkClass;
    }

    public String getServiceInterfacePath() {
        return serviceInterfacePath;
    }

    public void setServiceInterfacePath(String serviceInterfacePath) {
        this.serviceInterfacePath = serviceInterfacePath;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Only stores the value. The output paths were already prefixed in the constructor and are not
     * recomputed.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getServiceImplPath() {
        return serviceImplPath;
    }

    public void setServiceImplPath(String serviceImplPath) {
        this.serviceImplPath = serviceImplPath;
    }

    /**
     * Also the default parent folder for the page controller and the Freemarker pages when their
     * own keys are absent.
     */
    public String getControllerPath() {
        return apiControllerPath;
    }

    public void setControllerPath(String controllerPath) {
        this.apiControllerPath = controllerPath;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public void setServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    public String getServiceImplPackage() {
        return serviceImplPackage;
    }

    public void setServiceImplPackage(String serviceImplPackage) {
        this.serviceImplPackage = serviceImplPackage;
    }

    public String getControllerPackage() {
        return apiControllerPackage;
    }

    public void setControllerPackage(String controllerPackage) {
        this.apiControllerPackage = controllerPackage;
    }

    public String getProjectPackagePrefix() {
        return projectPackagePrefix;
    }

    public void setProjectPackagePrefix(String projectPackagePrefix) {
        this.projectPackagePrefix = projectPackagePrefix;
    }

    public String getDaoSuffix() {
        return daoSuffix;
    }

    public void setDaoSuffix(String daoSuffix) {
        this.daoSuffix = daoSuffix;
    }

    public String getEntitySuffix() {
        return entitySuffix;
    }

    public String getAppBasePackage() {
        return appBasePackage;
    }

    public void setAppBasePackage(String appBasePackage) {
        this.appBasePackage = appBasePackage;
    }

    public void setEntitySuffix(String entitySuffix) {
        this.entitySuffix = entitySuffix;
    }

    public boolean isGenerateEntityBean() {
        return generateEntityBean;
    }

    public boolean isGenerateEntityQuery() {
        return generateEntityQuery;
    }

    public boolean isMybatisPlus() {
        return mybatisPlus;
    }

    /**
     * Must be set before generation, because template paths and code shape check this flag each
     * time they are built.
     */
    public void setMybatisPlus(boolean mybatisPlus) {
        this.mybatisPlus = mybatisPlus;
    }

    /**
     * These setters return this so that switches can be chained before calling a generate method.
     */
    public CrudCodeGenerator setGenerateEntityQuery(boolean generateEntityQuery) {
        this.generateEntityQuery = generateEntityQuery;
        return this;
    }

    public boolean isGenerateMapper() {
        return generateMapper;
    }

    public CrudCodeGenerator setGenerateMapper(boolean generateMapper) {
        this.generateMapper = generateMapper;
        return this;
    }

    public boolean isGenerateMapperXml() {
        return generateMapperXml;
    }

    public boolean isMapperXmlFilenameCamelCase() {
        return mapperXmlFilenameCamelCase;
    }

    public CrudCodeGenerator setGenerateMapperXml(boolean generateMapperXml) {
        this.generateMapperXml = generateMapperXml;
        return this;
    }

    public boolean isGenerateService() {
        return generateService;
    }

    public CrudCodeGenerator setGenerateService(boolean generateService) {
        this.generateService = generateService;
        return this;
    }

    public boolean isGenerateController() {
        return generateController;
    }

    public CrudCodeGenerator setGenerateController(boolean generateController) {
        this.generateController = generateController;
        return this;
    }

    public boolean isGenerateIdFieldSet() {
        return generateIdFieldSet;
    }

    public CrudCodeGenerator setGenerateIdFieldSet(boolean generateIdFieldSet) {
        this.generateIdFieldSet = generateIdFieldSet;
        return this;
    }

    public boolean isGeneratePage() {
		return generatePage;
	}

	public CrudCodeGenerator setGeneratePage(boolean generatePage) {
		this.generatePage = generatePage;
		return this;
	}

	/**
     * 列表页面元数据
     */
    public class PageMetadata {
    	
    	/**
    	 * Title for the list page, from <entity>.list.pageTitle. It is null when the key is
    	 * absent.
    	 */
    	private String pageTitle;
    	private List<FormQueryElement> formQueryFields;
    	private List<TableField> tableListFields;
    	/**
    	 * Property name to the enum map from fields.meta. Missing fields have no entry rather than
    	 * an empty map.
    	 */
    	private Map<String/*fieldName*/, Map<String, String>> fieldMetaMap;
    	private List<PairValue<String, String>> modalFields;
    	
    	// 获取表格所有格式化函数方法
    	public List<PairValue<String, String>> getFormatterFunctionList() {
    		// Collects field-to-function pairs only for table fields whose formatter was set by a
    		// select func^name query entry, in table field order.
    		List<PairValue<String, String>> list = new ArrayList<>();
    		for (TableField tf : tableListFields) {
				if (Strings.isNotBlank(tf.getFormatterFunc())) {
					list.add(new PairValue<String, String>(tf.getFieldName(), tf.getFormatterFunc()));
				}
			}
    		return list;
    	}
    	
    	// 根据字段获取字段对应的枚举值
    	public List<PairValue<String, String>> getFieldMetaEnumValue(String fieldName) {
    		// Returns the enum entries of one field as pairs, or an empty list when the field has
    		// no metadata.
    		List<PairValue<String, String>> list = new ArrayList<>();
    		if (null != fieldMetaMap && null != fieldMetaMap.get(fieldName)) {
    			Map<String, String> map = fieldMetaMap.get(fieldName);
    			for (Map.Entry<String, String> e : map.entrySet()) {
    				list.add(new PairValue<String, String>(e.getKey(), e.getValue()));
				}	
    		}
			return list;
    	}
    	
    	// 根据字段渲染字段标题描述
    	public String renderFieldDesc(String fieldName) {
    		// Falls back to the field name itself when no table field has that name, so templates
    		// always get some label.
    		for (TableField tf : tableListFields) {
				if (Strings.equals(tf.getFieldName(), fieldName)) {
					return tf.getFieldDesc();
				}
			}
    		return fieldName;
    	}
    	
    	// 通过js动态构造字段元数据键值对映射
    	public String renderFieldMetaByJavascript(String fieldName) {
    		// Builds a JavaScript object literal from a field's enum map, for example {'1':
    		// 'On','0': 'Off'} in the map's iteration order. A field with no entries gives "{}".
    		StringBuilder sbf = new StringBuilder("{");
    		if (fieldMetaMap.containsKey(fieldName) && BizObjects.length(fieldMetaMap.get(fieldName)) > 0) {
    			Set<Map.Entry<String, String>> set = fieldMetaMap.get(fieldName).entrySet();
    			Iterator<Map.Entry<String, String>> iterator = set.iterator();
    			// At least one entry exists here because the length check above passed, so next()
    			// cannot fail.
    			Map.Entry<String, String> first = iterator.next();
    			// 如果只有一个，直接封闭返回
    			if (!iterator.hasNext()){
    				sbf.append("'").append(first.getKey()).append("': '").append(first.getValue()).append("'");
    				sbf.append("}");
    				return sbf.toString();
    			}
    			// 否则遍历所有元素
    			if (first != null) {
    				sbf.append("'").append(first.getKey()).append("': '").append(first.getValue()).append("'");
    			}
    			while (iterator.hasNext()) {
    				sbf.append(",");
    				Map.Entry<String, String> entry = iterator.next();
    				if (entry != null) {
    					sbf.append("'").append(entry.getKey()).append("': '").append(entry.getValue()).append("'");
    				}
    			}
    		}
    		sbf.append("}");
    		return sbf.toString();
    	}
    	
    	// 根据属性名称修改渲染方式
    	public void fixTableFieldFunc(String fieldName, String funcName) {
    		// Sets the function only on the first table field with that name. An empty or null
    		// field list leaves everything unchanged.
    		if (BizObjects.isEmpty(tableListFields)) {
    			return;
    		}
    		for (TableField field : tableListFields) {
				if (Strings.equals(fieldName, field.getFieldName())) {
					field.setFormatterFunc(funcName);
					break;
				}
			}
    	}
    	
		public List<FormQueryElement> getFormQueryFields() {
			return formQueryFields;
		}
		public void setFormQueryFields(List<FormQueryElement> formQueryFields) {
			this.formQueryFields = formQueryFields;
		}
		public String getPageTitle() {
			return pageTitle;
		}
		public void setPageTitle(String pageTitle) {
			this.pageTitle = pageTitle;
		}
		public List<TableField> getTableListFields() {
			return tableListFields;
		}
		public void setTableListFields(List<TableField> tableListFields) {
			this.tableListFields = tableListFields;
		}
		public Map<String, Map<String, String>> getFieldMetaMap() {
			return fieldMetaMap;
		}
		public void setFieldMetaMap(Map<String, Map<String, String>> fieldMetaMap) {
			this.fieldMetaMap = fieldMetaMap;
		}
		public List<PairValue<String, String>> getModalFields() {
			return modalFields;
		}
		public void setModalFields(List<PairValue<String, String>> modalFields) {
			this.modalFields = modalFields;
		}
    	
    }
    
    /**
     * 查询表单元素
     */
    public class FormQueryElement {

        /**
         * Property name, element type (input or select from the query entry), and mod, which is
         * "like" only for inputs whose option ends in like and null otherwise.
         */
        private String fieldName;
        private String formElementType;
        private String mod;
        
        public FormQueryElement() {
			super();
		}
        
        public FormQueryElement(String fieldName) {
			super();
			this.fieldName = fieldName;
		}

        public FormQueryElement(String fieldName, String formElementType, String mod) {
			super();
			this.fieldName = fieldName;
			this.formElementType = formElementType;
			this.mod = mod;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFormElementType() {
			return formElementType;
		}

		public void setFormElementType(String formElementType) {
			this.formElementType = formElementType;
		}

		public String getMod() {
			return mod;
		}

		public void setMod(String mod) {
			this.mod = mod;
		}
    }
    
    /**
     * 表格字段映射及描述
     */
    public class TableField {

        private String fieldName;
        private String fieldDesc;
        /**
         * Null unless a select query entry with func^name targets this field. hasFormatterFunction
         * and getFormatterFunctionList both test for a non-blank value.
         */
        private String formatterFunc;
        
        public TableField() {
			super();
		}
        
        public TableField(String fieldName, String fieldDesc) {
			super();
			this.fieldName = fieldName;
			this.fieldDesc = fieldDesc;
		}

        public TableField(String fieldName, String fieldDesc, String formatterFunc) {
			super();
			this.fieldName = fieldName;
			this.fieldDesc = fieldDesc;
			this.formatterFunc = formatterFunc;
		}
        
        public boolean hasFormatterFunction() {
        	return Strings.isNotBlank(formatterFunc);
        }

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldDesc() {
			return fieldDesc;
		}

		public void setFieldDesc(String fieldDesc) {
			this.fieldDesc = fieldDesc;
		}

		public String getFormatterFunc() {
			return formatterFunc;
		}

		public void setFormatterFunc(String formatterFunc) {
			this.formatterFunc = formatterFunc;
		}
    }

    /**
     * 字段条件
     */
    public class FieldCond {
        /**
         * Each list is null unless its segment appears in the mapping. The outer class reads these
         * fields directly and guards them with BizObjects.length.
         */
        private List<String> eq;
        private List<String> in;
        private List<String> notin;
        private List<String> like;
        private List<String> notlike;
        private List<String> selectby;

        public List<String> getSelectby() {
            return selectby;
        }

        public void setSelectby(List<String> selectby) {
            this.selectby = selectby;
        }

        public List<String> getEq() {
            return eq;
        }

        public void setEq(List<String> eq) {
            this.eq = eq;
        }

        public List<String> getIn() {
            return in;
        }

        public void setIn(List<String> in) {
            this.in = in;
        }

        public List<String> getNotin() {
            return notin;
        }

        public void setNotin(List<String> notin) {
            this.notin = notin;
        }

        public List<String> getLike() {
            return like;
        }

        public void setLike(List<String> like) {
            this.like = like;
        }

        public List<String> getNotlike() {
            return notlike;
        }

        public void setNotlike(List<String> notlike) {
            this.notlike = notlike;
        }
    }

    /**
     * Appends the entity suffix: "User" gives "UserDO" as a class name, and "user" gives "userDO"
     * as a variable name.
     */
    String getEntityVar(String entityName) {
        return Strings.concat(entityName, getEntitySuffix());
    }

    /**
     * Builds a new inverted BiMap on each call. Null means no entity maps to the table, and the
     * build throws if two entities share one table.
     */
    String getEntityNameByTable(String tableName) {
        return HashBiMap.create(entityAndTableMap).inverse().get(tableName);
    }

    String getTableNameByEntity(String entityName) {
        return entityAndTableMap.get(entityName);
    }

}
