/*
 * STAND-IN, not Oracle's driver: a java.sql.Driver that accepts jdbc:oracle:thin:@HOST:PORT:SID
 * and hands the connection, with its user and password, to an H2 TCP server at HOST:PORT,
 * database SID, in Oracle mode. It exists only to run LazyLoadCodeGen where no Oracle server can
 * be had.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@";

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split(":");
        // Only HOST:PORT:SID works; Oracle's driver also accepts //HOST:PORT/SERVICE, which throws
        // here.
        if (parts.length != 3) {
            throw new SQLException("expected " + PREFIX + "HOST:PORT:SID, got " + url);
        }
        String h2Url = "jdbc:h2:tcp://" + parts[0] + ":" + parts[1] + "/./" + parts[2] + ";MODE=Oracle";
        return new org.h2.Driver().connect(h2Url, info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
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
