/*
 * Runs MyBatis mappers against a local MariaDB database and Redis to check the SQL interceptors.
 * Covered are operator auto-fill and read-only rejection driven by MDC values, routing of inserts
 * into period-partitioned tables, and slow or failing SQL monitoring with alarms and stored
 * slow-SQL details. Alarms go to the webhook server from RestTemplateInterceptorsTest and land in
 * ALARMS. The PER_CLASS lifecycle lets the non-static @BeforeAll and @AfterAll use the autowired
 * JdbcTemplate; dropTables runs before creation to clear leftovers and again at the end. MDC is
 * cleared after each test so operator and read-only flags don't leak.
 */
package com.github.welrarex.sword.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.github.welrarex.sword.BizException;
import com.github.welrarex.sword.annotation.NoPartitionedRoute;
import com.github.welrarex.sword.annotation.PeriodPartitioned;
import com.github.welrarex.sword.annotation.PeriodPartitioned.RulePatternType;
import com.github.welrarex.sword.domain.enumtype.BasicMessage;
import com.github.welrarex.sword.util.SqlUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.sql.DataSource;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import redis.clients.jedis.Jedis;

/**
 * A warn threshold of 200 ms sits below the 300 ms sleep of the slow statements. SKIPPED goes into
 * the comma-separated skip list after a placeholder entry, and updatedBy is the field an update
 * fills.
 */
@SpringBootTest(classes = MybatisInterceptorsTest.App.class, properties = {"spring.application.name=swtest_mb",
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/sword_test", "spring.datasource.username=sword",
        "spring.datasource.password=sword", "redis.store.public.host=127.0.0.1", "mybatis.entity.field.modifier=updatedBy",
        "monitor.sql.warnMills=200", "logger.switch.sqlLogger=true", "monitor.sql.skipWarnSqlmaps=x," + MybatisInterceptorsTest.SKIPPED})
@ExtendWith(OutputCaptureExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MybatisInterceptorsTest {

    // MyBatis statement id: the mapper's binary class name plus method name. SLOW is a prefix of
    // SKIPPED, so checks on SLOW must match a trailing newline sequence to avoid matching SKIPPED.
    static final String SLOW = "com.github.welrarex.sword.spring.MybatisInterceptorsTest$Users.slow";
    static final String SKIPPED = SLOW + "Skipped";
    static final BlockingQueue<String> ALARMS = new LinkedBlockingQueue<>();
    static HttpServer server;

    @Autowired
    SqlSessionFactory factory;
    @Autowired
    JdbcTemplate jdbc;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        /**
         * The factory is built by hand and both mapper interfaces are registered so their
         * annotated SQL is available through getMapper.
         */
        @Bean
        SqlSessionFactory sqlSessionFactory(DataSource ds) throws Exception {
            SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
            bean.setDataSource(ds);
            SqlSessionFactory f = bean.getObject();
            f.getConfiguration().addMapper(Users.class);
            f.getConfiguration().addMapper(Logs.class);
            return f;
        }
    }

    public static class U {
        public Long id;
        /**
         * updatedBy matches the configured modifier field, and U's fields map to the columns in
         * the insert and update SQL.
         */
        public String name, creator, updatedBy;
    }

    public static class L {
        public String name;
        public Date logTime;

        L(String name, Date logTime) {
            this.name = name;
            this.logTime = logTime;
        }
    }

    public interface Users {
        @Insert("insert into swtest_mb_user(name, creator, updated_by) values(#{name}, #{creator}, #{updatedBy})")
        @Options(useGeneratedKeys = true, keyProperty = "id")
        int add(U u);

        @Update("update swtest_mb_user set name = #{name}, creator = #{creator}, updated_by = #{updatedBy} where id = #{id}")
        int update(U u);

        /**
         * sleep(0.3) lasts 300 ms, above the 200 ms warn threshold.
         */
        @Select("select sleep(0.3)")
        Integer slow();

        @Select("select sleep(0.3)")
        Integer slowSkipped();

        /**
         * swtest_mb_missing is never created, so this statement fails with a syntax error.
         */
        @Select("select * from swtest_mb_missing")
        Integer broken();
    }

    // Routing default for the mapper: the test shows a 2020 row going to the _history table and a
    // current row staying in the base table.
    @PeriodPartitioned(table = "swtest_mb_log", field = "log_time", historyDays = 30)
    public interface Logs {
        String INSERT = "insert into swtest_mb_log(name, log_time) values(#{name}, #{logTime})";

        @Insert(INSERT)
        int add(L l);

        @Insert(INSERT)
        @PeriodPartitioned(table = "swtest_mb_log", field = "log_time", rulePattern = RulePatternType.MONTH)
        int addMonthly(L l);

        @Insert(INSERT)
        @NoPartitionedRoute
        int addBase(L l);
    }

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws IOException {
        // /robot posts on the shared server are queued in ALARMS; other paths are not used here.
        server = RestTemplateInterceptorsTest.start(ALARMS);
        r.add("monitor.alarm.dingtalk.webhook", () -> RestTemplateInterceptorsTest.base(server) + "/robot");
    }

    // Index 0 has its own schema; every later entry shares the log schema, so the creation loop
    // starts at 1.
    static final String[] TABLES = {"swtest_mb_user", "swtest_mb_log", "swtest_mb_log_202001", "swtest_mb_log_history"};

    @BeforeAll
    void createTables() {
        dropTables();
        jdbc.execute("create table swtest_mb_user(id bigint auto_increment primary key, name varchar(32), creator varchar(32), updated_by varchar(32))");
        for (int i = 1; i < TABLES.length; i++) {
            jdbc.execute("create table " + TABLES[i] + "(name varchar(32), log_time datetime)");
        }
    }

    @AfterAll
    void dropTables() {
        for (String t : TABLES) {
            jdbc.execute("drop table if exists " + t);
        }
        try (Jedis j = new Jedis("127.0.0.1", 6379)) {
            // Also removes the slow-SQL records kept in Redis under the application-name prefix,
            // so listAppSlowSqlDetails starts empty.
            j.del("swtest_mb:monitor:slow_sql");
        }
    }

    @AfterEach
    void clearMdc() {
        MDC.clear();
    }

    void run(Consumer<SqlSession> work) {
        // openSession(true) autocommits, so rows written here are visible to the JdbcTemplate
        // checks right away.
        try (SqlSession s = factory.openSession(true)) {
            work.accept(s);
        }
    }

    /** All alarms received until one containing text; the DB alarms may come in any order. */
    String awaitAlarm(String text) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        // Each poll waits up to 10 s. A null fails the test with everything gathered so far as the
        // message.
        while (!all.toString().contains(text)) {
            String a = ALARMS.poll(10, TimeUnit.SECONDS);
            assertNotNull(a, all.toString());
            all.append(a);
        }
        return all.toString();
    }

    @Test
    void autoFillOperatorAndReadonly() {
        U u = new U();
        // The insert takes creator from currentOperator; the update below uses bob for updated_by,
        // and u.id comes back through useGeneratedKeys.
        MDC.put("currentOperator", "alice");
        run(s -> s.getMapper(Users.class).add(u));
        MDC.put("currentOperator", "bob");
        run(s -> s.getMapper(Users.class).update(u));
        assertEquals("alice/bob", jdbc.queryForObject(
                "select concat(creator, '/', updated_by) from swtest_mb_user where id = ?", String.class, u.id));

        // The read-only flag rejects the insert: the BizException with READ_ONLY_ROLE's code
        // arrives as the PersistenceException's cause, and the row count stays 1.
        MDC.put("readonlyFlag", "True");
        PersistenceException e = assertThrows(PersistenceException.class, () -> run(s -> s.getMapper(Users.class).add(new U())));
        assertEquals(BasicMessage.READ_ONLY_ROLE.getCode(), ((BizException) e.getCause()).getCode());
        assertEquals(1, jdbc.queryForObject("select count(*) from swtest_mb_user", Integer.class));
    }

    @Test
    void partitionRouting() {
        // GregorianCalendar months start at 0, so this is 2020-01-15.
        Date old = new GregorianCalendar(2020, 0, 15).getTime();
        run(s -> {
            Logs logs = s.getMapper(Logs.class);
            logs.addMonthly(new L("month", old));
            logs.add(new L("old", old));
            logs.add(new L("new", new Date()));
            logs.addBase(new L("base", old));
        });
        String names = "select group_concat(name order by name) from ";
        assertEquals("month", jdbc.queryForObject(names + "swtest_mb_log_202001", String.class));
        assertEquals("old", jdbc.queryForObject(names + "swtest_mb_log_history", String.class));
        // group_concat ordered by name turns the two base-table rows into "base,new".
        assertEquals("base,new", jdbc.queryForObject(names + "swtest_mb_log", String.class));
    }

    @Test
    void slowAndFailingStatements(CapturedOutput out) throws Exception {
        run(s -> s.getMapper(Users.class).slowSkipped());
        run(s -> s.getMapper(Users.class).slow());
        // The slow statement's alarm text must not mention the skipped one, which appears only in
        // the log.
        assertFalse(awaitAlarm(SLOW + "\\n").contains(SKIPPED));
        assertTrue(out.getOut().contains("sqlId => " + SKIPPED) && out.getOut().contains("sqlId => " + SLOW + "\n"));
        List<String> expected = Arrays.asList(SLOW, SKIPPED);
        List<Object> stored = new ArrayList<>();
        // Polls up to 50 × 100 ms = 5 s until both ids appear in the stored slow-SQL details; the
        // skipped id is stored too.
        for (int i = 0; i < 50 && !stored.containsAll(expected); i++) {
            Thread.sleep(100);
            stored = SqlUtils.listAppSlowSqlDetails().stream().map(m -> m.get("SQL_ID")).collect(Collectors.toList());
        }
        assertTrue(stored.containsAll(expected), stored.toString());

        PersistenceException e = assertThrows(PersistenceException.class, () -> run(s -> s.getMapper(Users.class).broken()));
        assertTrue(e.getCause() instanceof SQLSyntaxErrorException, e.toString());
        // The failure alarm must name the missing table and the exception class under its detail
        // label.
        String alarm = awaitAlarm("$Users.broken\\n");
        assertTrue(alarm.contains("swtest_mb_missing") && alarm.contains("异常明细**: java.sql.SQLSyntaxErrorException"), alarm);
    }
}
