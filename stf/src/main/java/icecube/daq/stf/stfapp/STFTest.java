/*
 * Holds one test's name, display name and setup path, and orders tests by display name in natural
 * String order.
 */
package icecube.daq.stf.stfapp;

public class STFTest
    implements Comparable {
    private String name;
    private String modifiedName;
    private String path;

    public STFTest(String name, String modifiedName, String path) {
        this.name = name;
        this.modifiedName = modifiedName;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getModifiedName() {
        return modifiedName;
    }

    public String getPath() {
        return path;
    }

    /**
     * Casts its argument, so comparing with anything other than an STFTest throws
     * ClassCastException.
     */
    public int compareTo(Object object) {
        STFTest test = (STFTest) object;
        return (modifiedName.compareTo(test.modifiedName));
    }
}
