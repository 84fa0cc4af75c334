package icecube.daq.stf.autogen;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.STFParameter;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.db.stftest.STFTest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up the stored definition of a test parameter.
 */
public class STFParameterLookup {

    private STFParameterLookup() {
    }

    /**
     * Get a parameter of the newest stored version of a test.
     *
     * @param testName name of the test
     * @param parameterName name of the parameter
     *
     * @return stored parameter, or null if the database has none
     *
     * @throws DOMProdTestException if the database is not set up
     * @throws IOException if the database settings cannot be read
     * @throws SQLException if the database cannot be reached
     */
    public static STFParameter lookup(String testName, String parameterName)
        throws DOMProdTestException, IOException, SQLException {
        STFRun run = new STFRun();
        Connection conn = run.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(
                "select t.version from STFTest t,STFTestType tt" +
                " where tt.name=? and tt.stf_testtype_id=t.stf_testtype_id");
            ps.setString(1, testName);
            ResultSet rs = ps.executeQuery();
            String newest = null;
            while (rs.next()) {
                String version = rs.getString(1);
                if (newest == null || isNewer(version, newest)) {
                    newest = version;
                }
            }
            if (newest == null) {
                return null;
            }
            return new STFTest(run.getStatement(conn), testName, newest)
                .getParameter(parameterName);
        } finally {
            conn.close();
            run.close();
        }
    }

    /** Compare "major.minor" versions by number. */
    private static boolean isNewer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int cmp = Integer.parseInt(a[i]) - Integer.parseInt(b[i]);
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        return a.length > b.length;
    }
}
