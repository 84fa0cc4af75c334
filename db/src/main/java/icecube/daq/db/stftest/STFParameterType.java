package icecube.daq.db.stftest;

/**
 * STF parameter types, named as the test schema elements which hold them.
 */
public abstract class STFParameterType
{
    /** Type names, indexed by type number less one. */
    private static final String[] NAMES = new String[] {
        "boolean", "int", "long", "string", "unsignedInt", "unsignedIntArray",
        "unsignedLong",
    };

    /**
     * Get the name of a type.
     *
     * @param type type number
     *
     * @return type name (<tt>null</tt> if the type is unknown)
     */
    public static String getName(int type)
    {
        if (type < 1 || type > NAMES.length) {
            return null;
        }

        return NAMES[type - 1];
    }

    /**
     * Get the number of a type.
     *
     * @param name type name
     *
     * @return type number (0 if the name is unknown)
     */
    public static int getType(String name)
    {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i + 1;
            }
        }

        return 0;
    }
}
