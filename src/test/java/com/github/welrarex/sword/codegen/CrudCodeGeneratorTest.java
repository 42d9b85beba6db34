/*
 * Integration test of the CRUD generator against a local MariaDB test database. It creates a table
 * whose column and table comments feed the generated text, and generates entity, query, DAO,
 * service, controller and mapper sources plus page templates. It checks their content and compiles
 * the generated Java with the system compiler. It checks that overwritten=false keeps existing
 * files, and regenerates in MyBatis-Plus mode after adding audit columns. It also generates a
 * controller without a connection. The output tree is deleted before the run and again in finally.
 */
package com.github.welrarex.sword.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.welrarex.sword.util.code.CrudCodeGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** 代码生成：表 swtest_cg_user，配置见 src/test/resources/plugin/config/，输出到 target/swtest_cg/ */
class CrudCodeGeneratorTest {

    static final Path OUT = Paths.get("target/swtest_cg");

    @Test
    void generatesCrudSourcesAndPagesFromTable() throws Exception {
        // Needs the database to be running; the table is dropped first so a stale definition from
        // an earlier failed run cannot change the output.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/sword_test", "sword", "sword");
                Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS swtest_cg_user");
            // The status comment lists its values, and the test expects them to become
            // allowableValues "1, 0" in the query and a 停用 option in the update page; gmt_create
            // and gmt_modify are expected to be missing from the entity, which extends BaseDO.
            st.execute("CREATE TABLE swtest_cg_user (id BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键',"
                    + " user_name VARCHAR(64) COMMENT '用户名', status INT COMMENT '状态[1-启用，0-停用]',"
                    + " amount DECIMAL(10,2) COMMENT '金额', birthday DATETIME COMMENT '生日',"
                    + " gmt_create DATETIME, gmt_modify DATETIME) COMMENT='测试用户表'");
            clean();
            Files.createDirectories(OUT.resolve("java/cg/entity"));
            try {
                run(c, false, true);
                String entity = read("java/cg/entity/UserDO.java");
                // The expected mapping is VARCHAR to String, INT to Integer, DATETIME to
                // java.util.Date and DECIMAL to BigDecimal; passing the file text as the message
                // shows the whole source when the check fails.
                assertTrue(entity.contains("测试用户表") && entity.contains("extends BaseDO") && entity.contains("用户名")
                        && entity.contains("private String userName;") && entity.contains("private Integer status;")
                        && entity.contains("private java.util.Date birthday;") && !entity.contains("gmtCreate")
                        && entity.contains("private java.math.BigDecimal amount;"), entity);
                String query = read("java/cg/query/UserQuery.java");
                // The query type is expected to add an id list for IN matching and a userNameLike
                // field for the string column.
                assertTrue(query.contains("private Integer status;") && query.contains("allowableValues=\"1, 0\"")
                        && query.contains("java.util.List<Long> idInList;") && query.contains("private String userNameLike;"), query);
                String xml = read("mapper/swtest_cg_user.mapper.xml");
                // The mapper must map all seven columns, including the audit columns that the
                // entity leaves out.
                for (String col : new String[] {"id", "user_name", "status", "amount", "birthday", "gmt_create", "gmt_modify"}) {
                    assertTrue(xml.contains("column=\"" + col + "\""), col);
                }
                // Updates are expected to stamp gmt_modify with now(), and status to be a filter
                // condition.
                assertTrue(xml.contains("gmt_modify=now()") && xml.contains("AND status = #{status}"), xml);
                String page = read("templates/cguser/list.ftl");
                assertTrue(page.contains("<#include \"modalAdd.ftl\"") && page.contains("/api/cguser'") && page.contains("function fmtStatus")
                        && page.contains("<#if springMacroRequestContext??>${springMacroRequestContext.contextPath}</#if>"), page);
                assertTrue(read("templates/cguser/modalUpdate.ftl").contains("<option value=\"0\">停用</option>"));
                assertTrue(Files.exists(OUT.resolve("java/cg/web/UserPageController.java")));

                // 生成的 entity/query/dao/service/controller 均可对本库编译
                List<String> args = new ArrayList<>();
                // Walks the generated Java tree; exactly seven source files are expected.
                try (Stream<Path> s = Files.walk(OUT.resolve("java"))) {
                    args.addAll(s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
                }
                assertEquals(7, args.size(), args.toString());
                // Options go in front of the file list: no annotation processing, classes written
                // under the output directory, and the test class path so the sources compile
                // against this library; the compiler returns 0 only on success, and the null
                // arguments mean the standard streams.
                args.addAll(0, java.util.Arrays.asList("-proc:none", "-d", OUT.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
                assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

                // overwritten = false 保留已有文件
                Files.write(OUT.resolve("java/cg/entity/UserDO.java"), "kept".getBytes());
                Files.write(OUT.resolve("templates/cguser/list.ftl"), "kept".getBytes());
                run(c, false, false);
                assertEquals("kept", read("java/cg/entity/UserDO.java"));
                assertEquals("kept", read("templates/cguser/list.ftl"));

                // MyBatis-Plus: a table with all the audit columns gets an entity extending the base class
                st.execute("ALTER TABLE swtest_cg_user ADD creator VARCHAR(32), ADD modifier VARCHAR(32), ADD created_time DATETIME,"
                        + " ADD modified_time DATETIME, ADD version BIGINT, ADD attributes VARCHAR(255)");
                run(c, true, true);
                String mpEntity = read("java/cg/entity/UserDO.java");
                assertTrue(mpEntity.contains("@TableId(type = IdType.AUTO)") && mpEntity.contains("extends BaseDO")
                        && !mpEntity.contains("version;"), mpEntity);
                // In MyBatis-Plus mode the service updates through a wrapper, and the query builds
                // eq conditions only for non-null fields.
                assertTrue(read("java/cg/service/impl/UserServiceImpl.java").contains("int result = userDAO.update(entity, updateWrapper);"));
                assertTrue(read("java/cg/query/UserQuery.java").contains("q.eq(null != getStatus(), \"status\", getStatus());"));
                // A selectByUserName lookup is expected for the user_name column, built from the
                // query builder.
                assertTrue(read("java/cg/service/UserService.java").contains("UserDO selectByUserName(String userName);"));
                assertTrue(read("java/cg/service/impl/UserServiceImpl.java").contains("UserQuery.builder().userName(userName).build()"));
                assertTrue(read("mapper/swtest_cg_user.mapper.xml").contains("<insert id=\"insertBatch\">"));

                // a controller is generated without a connection too, with no table description
                Files.delete(OUT.resolve("java/cg/web/UserController.java"));
                new CrudCodeGenerator().generateOneController("User", true);
                assertTrue(Files.exists(OUT.resolve("java/cg/web/UserController.java")));
            } finally {
                // Runs even when an assertion fails, so neither the table nor the output tree
                // survives the test.
                st.execute("DROP TABLE IF EXISTS swtest_cg_user");
                clean();
            }
        }
    }

    /**
     * Every run turns page generation on; mybatisPlus picks the style of the output, and
     * overwritten decides whether existing files are replaced.
     */
    static void run(Connection c, boolean mybatisPlus, boolean overwritten) throws Exception {
        CrudCodeGenerator g = new CrudCodeGenerator();
        g.setConnection(c);
        g.setMybatisPlus(mybatisPlus);
        g.setGeneratePage(true);
        g.generateAllEntityDomain(overwritten);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(OUT.resolve(path)), StandardCharsets.UTF_8);
    }

    /**
     * Reverse order deletes files before their directories; the results of File.delete are
     * ignored, so undeletable entries stay in place silently.
     */
    static void clean() throws Exception {
        if (Files.exists(OUT)) {
            try (Stream<Path> s = Files.walk(OUT)) {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
