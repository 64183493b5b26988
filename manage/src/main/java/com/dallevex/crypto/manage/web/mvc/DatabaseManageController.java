/*
 * Backs an admin page that runs one SQL statement against a database chosen by a short key and
 * shows the result as a table. The statement arrives Base64-encoded in the sql parameter. query
 * decodes it and passes it to getQueryResult. getQueryResult picks a JdbcTemplate through
 * getJdbcTemplateBy and runs the statement on a plain JDBC Statement. It copies column labels,
 * types and every cell as a string into a QueryResult, keeping at most 1000 rows and flagging when
 * more exist.
 */
package com.dallevex.crypto.manage.web.mvc;

import com.dallevex.crypto.manage.web.mvc.support.AbstractManageController;
import com.dallevex.crypto.util.MapUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/database")
public class DatabaseManageController extends AbstractManageController {

    /**
     * Injected without a qualifier; getJdbcTemplateBy returns it for the key "mg".
     */
    @Autowired
    JdbcTemplate mgJdbcTemplate;

    /**
     * Returned for the key "ex", which is also the default db of query.
     */
    @Autowired
    @Qualifier("EX_RO_JDBC_TEMPLATE")
    JdbcTemplate exJdbcTemplate;

    @Autowired
    @Qualifier("UI_RO_JDBC_TEMPLATE")
    JdbcTemplate uiJdbcTemplate;

    @Autowired
    @Qualifier("HD_RO_JDBC_TEMPLATE")
    JdbcTemplate hdJdbcTemplate;

    /**
     * The root path only redirects to the query page, /database/query.
     */
    @GetMapping(value = "/")
    public String list() {
        return String.format("redirect:/%s/query", "database");
    }

    @GetMapping(value = "/query")
    public ModelAndView query(@RequestParam(value = "db", defaultValue = "ex") String db,
            @RequestParam(value = "sql", defaultValue = "") String inputSql) throws UnsupportedEncodingException {
        // A blank or whitespace-only sql renders the empty form with just the db key, so nothing
        // is decoded or executed.
        if (inputSql.trim().isEmpty()) {
            return prepareModelAndView("database/query.html", MapUtil.of("db", db));
        }
        // An invalid Base64 string makes the decoder throw IllegalArgumentException, as does an
        // unknown db key inside getQueryResult; the catch below handles only DataAccessException.
        String sql = decode(inputSql);
        logger.info("execute query: {}", sql);
        try {
            var result = getQueryResult(db, sql);
            return prepareModelAndView("database/query.html", MapUtil.of("db", db, "sql", sql, "result", result));
        } catch (DataAccessException e) {
            logger.warn("execute query " + sql + " failed.", e);
            return prepareModelAndView("database/query.html", MapUtil.of("db", db, "sql", sql, "error", e.getMessage()));
        }
    }

    public QueryResult getQueryResult(String db, String sql) {
        final int maxRows = 1000;
        // Resolved before execute, so an unknown key fails without opening a connection.
        final JdbcTemplate jdbcTemplate = getJdbcTemplateBy(db);
        QueryResult result = jdbcTemplate.execute(new ConnectionCallback<QueryResult>() {
            @Override
            public QueryResult doInConnection(Connection con) throws SQLException, DataAccessException {
                try (Statement st = con.createStatement()) {
                    // fetch one extra row to detect whether more rows exist:
                    st.setMaxRows(maxRows + 1);
                    try (ResultSet rs = st.executeQuery(sql)) {
                        ResultSetMetaData meta = rs.getMetaData();
                        var result = new QueryResult();
                        // JDBC metadata columns are numbered from 1, hence the 1-based loops here
                        // and below.
                        result.columns = new ArrayList<Column>(meta.getColumnCount());
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            Column c = new Column();
                            c.label = meta.getColumnLabel(i);
                            c.type = meta.getColumnTypeName(i);
                            // Only VARCHAR gets a size suffix, e.g. display size 64 gives
                            // "VARCHAR(64)"; other type names are shown as reported.
                            if (c.type.equals("VARCHAR")) {
                                c.type = c.type + "(" + meta.getColumnDisplaySize(i) + ")";
                            }
                            result.columns.add(c);
                        }
                        result.resultSet = new ArrayList<List<String>>(100);
                        while (rs.next()) {
                            List<String> row = new ArrayList<>(meta.getColumnCount());
                            for (int i = 1; i <= meta.getColumnCount(); i++) {
                                Object o = rs.getObject(i);
                                // A SQL NULL becomes the text "NULL", so the view cannot tell it
                                // apart from a string value "NULL".
                                row.add(o == null ? "NULL" : o.toString());
                            }
                            result.resultSet.add(row);
                        }
                        return result;
                    }
                }
            }
        });
        // setMaxRows(1001) lets at most 1001 rows through: 1001 rows sets more and drops the last,
        // leaving 1000; exactly 1000 rows leaves more false.
        result.more = result.resultSet.size() > maxRows;
        if (result.more) {
            result.resultSet.remove(result.resultSet.size() - 1);
        }
        return result;
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8.
     */
    String decode(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /**
     * Maps the four accepted keys to their templates; the match is exact and case-sensitive.
     */
    JdbcTemplate getJdbcTemplateBy(String db) {
        switch (db) {
        case "ex":
            return exJdbcTemplate;
        case "ui":
            return uiJdbcTemplate;
        case "hd":
            return hdJdbcTemplate;
        case "mg":
            return mgJdbcTemplate;
        default:
            throw new IllegalArgumentException("Invalid db name: " + db);
        }
    }

    /**
     * Carries column headers, rows of stringified cells in query order, and whether rows were cut
     * off.
     */
    public static class QueryResult {

        public List<Column> columns;
        public List<List<String>> resultSet;
        public boolean more;
    }

    public static class Column {

        public String label;
        public String type;
    }
}
