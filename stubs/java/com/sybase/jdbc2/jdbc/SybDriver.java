/*
 * Stand-in for the Sybase JDBC driver, for trying AesDesTool against the PostgreSQL repository of
 * stubs/: it takes jdbc:sybase:Tds:host:port/database URLs and hands on to the PostgreSQL JDBC
 * driver at that host, port and database. Compiled for the start and the tests only.
 */
package com.sybase.jdbc2.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {
    private static final String URL_PREFIX = "jdbc:sybase:Tds:";

    static {
        try {
            DriverManager.registerDriver(new SybDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // host:port/database, without a ?CHARSET_CONVERTER_CLASS=... tail
        String target = url.substring(URL_PREFIX.length());
        if (target.indexOf("?") != -1) {
            target = target.substring(0, target.indexOf("?"));
        }
        return DriverManager.getConnection("jdbc:postgresql://" + target, info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
