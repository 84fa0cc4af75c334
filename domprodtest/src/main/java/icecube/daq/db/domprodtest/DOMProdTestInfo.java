/*
 * Holds the login values for the shared database connection and checks property lists against
 * them. loadProperties copies the driver, URL, user and password keys into the inherited setters,
 * and rejects an idle-seconds key whose value is not a whole number. checkProperties compares a
 * later property list with the stored values and throws if any login value differs. DOMProdTestDB
 * calls loadProperties on first setup and checkProperties for every later object that shares the
 * connection.
 */
package icecube.daq.db.domprodtest;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Hold DOMProdTest database login information.
 */
class DOMProdTestInfo
    extends DBConnectionInfo
{
    /**
     * Both methods match these keys ignoring case, so "DATABASE.DOMPRODTEST.URL" counts as the URL
     * key.
     */
    protected static final String PROP_DRIVER = "database.domprodtest.driver";
    protected static final String PROP_URL = "database.domprodtest.url";
    protected static final String PROP_USER = "database.domprodtest.user";
    protected static final String PROP_PASSWORD =
        "database.domprodtest.password";
    protected static final String PROP_IDLESECS =
        "database.domprodtest.idlesecs";
    /**
     * Matching ignores case, so these four entries cover only two distinct spellings: the first
     * matches the fourth, and the second matches the third.
     */
    protected static final String[] IDLE_SECOND_NAMES = new String[] {
        "database.domprodtest.idlesecs",
        "database.domprodtest.idleSeconds",
        "database.domprodtest.idleseconds",
        "database.domprodtest.idleSecs"
    };

    /**
     * Check the specified property list against the values used to
     * initialize this object.
     *
     * @param props property list
     *
     * @throws DOMProdTestException if any values are different
     */
    void checkProperties(Properties props)
        throws DOMProdTestException
    {
        // A null list has nothing to compare, so it is accepted; DOMProdTestDB passes null when it
        // skipped reading the properties file.
        if (props == null) {
            return;
        }

        // Mismatches are gathered across all keys and reported by one exception at the end, but a
        // bad idle-seconds value throws at once.
        boolean differ = false;

        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String )names.nextElement();
            String value = props.getProperty(name);

            boolean found = false;

            // An idle-seconds key is only checked for format here and never counts as a mismatch.
            for (int i = 0; !found && i < IDLE_SECOND_NAMES.length; i++) {
                if (name.equalsIgnoreCase(IDLE_SECOND_NAMES[i])) {
                    found = true;
                    try {
                        Long.parseLong(value);
                    } catch (NumberFormatException nfe) {
                        throw new DOMProdTestException("Bad " + name +
                                                       " value \"" + value +
                                                       "\": " +
                                                       nfe.getMessage());
                    }
                }
            }

            if (!found) {
                String match;
                if (name.equalsIgnoreCase(PROP_DRIVER)) {
                    match = getDriver();
                } else if (name.equalsIgnoreCase(PROP_URL)) {
                    match = getURL();
                } else if (name.equalsIgnoreCase(PROP_USER)) {
                    match = getUser();
                } else if (name.equalsIgnoreCase(PROP_PASSWORD)) {
                    match = getPassword();
                } else {
                    // Keys that are neither login nor idle-seconds keys are skipped, so extra
                    // properties never cause a mismatch.
                    continue;
                }

                // Two nulls count as equal; a stored user of null against a new value of "x" marks
                // a mismatch.
                if (value != null && match != null) {
                    differ |= !value.equals(match);
                } else if (value != null || match != null) {
                    // one of the values is null and one is not
                    differ = true;
                }
            }
        }

        if (differ) {
            throw new DOMProdTestException("DOMProdTest database has" +
                                           " already been initialized");
        }
    }

    /**
     * Load this object with all of the values in the specified property list.
     *
     * @param props property list
     *
     * @throws DOMProdTestException if there is a problem loading any values
     */
    void loadProperties(Properties props)
        throws DOMProdTestException
    {
        // Unlike checkProperties this has no null check, so the caller must pass a list;
        // DOMProdTestDB only calls it with non-null properties.
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String )names.nextElement();

            // If a list holds the same key in two cases, such as "database.domprodtest.url" and
            // "DATABASE.DOMPRODTEST.URL", the one enumerated last wins.
            if (name.equalsIgnoreCase(PROP_DRIVER)) {
                setDriver(props.getProperty(name));
            } else if (name.equalsIgnoreCase(PROP_URL)) {
                setURL(props.getProperty(name));
            } else if (name.equalsIgnoreCase(PROP_USER)) {
                setUser(props.getProperty(name));
            } else if (name.equalsIgnoreCase(PROP_PASSWORD)) {
                setPassword(props.getProperty(name));
            } else {
                boolean found = false;

                for (int i = 0; !found && i < IDLE_SECOND_NAMES.length; i++) {
                    if (name.equalsIgnoreCase(IDLE_SECOND_NAMES[i])) {
                        String value = props.getProperty(name);
                        try {
                            // The number is parsed only to reject bad text such as "30s"; the
                            // result is not stored.
                            Long.parseLong(value);
                            found = true;
                        } catch (NumberFormatException nfe) {
                            throw new DOMProdTestException("Bad " + name +
                                                           " value \"" + value +
                                                           "\": " +
                                                           nfe.getMessage());
                        }
                    }
                }
            }
        }
    }
}
