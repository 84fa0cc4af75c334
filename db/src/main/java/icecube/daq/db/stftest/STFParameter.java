package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;

import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An input or output parameter of an STF test.
 */
public class STFParameter
    implements Comparable
{
    private int id;
    private String name;
    private String description;
    private int type;
    private boolean isOutput;
    private String defaultValue;
    private String minValue;
    private String maxValue;

    /**
     * Create an empty parameter, to be filled by the schema parser.
     *
     * @param isOutput <tt>true</tt> for an output parameter
     */
    public STFParameter(boolean isOutput)
    {
        this.id = DOMProdTestUtil.ILLEGAL_ID;
        this.isOutput = isOutput;
    }

    /**
     * Create a parameter read from the database.
     */
    public STFParameter(int id, String name, String description, int type,
                        boolean isOutput, String defaultValue,
                        String minValue, String maxValue)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.isOutput = isOutput;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Parameters are ordered by name, then inputs before outputs.
     */
    public int compareTo(Object obj)
    {
        STFParameter other = (STFParameter) obj;

        int cmp = String.valueOf(name).compareTo(String.valueOf(other.name));
        if (cmp == 0 && isOutput != other.isOutput) {
            cmp = (isOutput ? 1 : -1);
        }

        return cmp;
    }

    /**
     * Write this parameter as a test schema element.
     *
     * @param out output stream
     * @param indent indentation of the parameter element
     * @param indent2 further indentation of its children
     */
    public void dump(PrintStream out, String indent, String indent2)
    {
        String tag = (isOutput ? "outputParameter" : "inputParameter");

        out.println(indent + "<" + tag + ">");
        out.println(indent + indent2 + "<name>" + escape(name) + "</name>");
        if (description != null) {
            out.println(indent + indent2 + "<description>" +
                        escape(description) + "</description>");
        }

        StringBuffer buf = new StringBuffer(indent + indent2 + "<");
        buf.append(STFParameterType.getName(type));
        if (type == 6) {
            appendAttribute(buf, "length", minValue);
        } else {
            appendAttribute(buf, "default", defaultValue);
            appendAttribute(buf, "minValue", minValue);
            appendAttribute(buf, "maxValue", maxValue);
        }
        buf.append("/>");
        out.println(buf);

        out.println(indent + "</" + tag + ">");
    }

    private static void appendAttribute(StringBuffer buf, String attr,
                                        String value)
    {
        if (value != null) {
            buf.append(' ').append(attr).append("=\"").append(escape(value));
            buf.append('"');
        }
    }

    private static String escape(String str)
    {
        return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").
            replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Get the ID of the stored parameter with this definition, storing it
     * first if there is none.
     *
     * @param stmt database statement
     * @param lab laboratory whose ID range is used
     *
     * @return parameter ID
     *
     * @throws SQLException if there is a problem
     */
    public int getId(Statement stmt, Laboratory lab)
        throws SQLException
    {
        if (id == DOMProdTestUtil.ILLEGAL_ID) {
            String[] columns = new String[] {
                "name", "description", "stf_paramtype_id", "is_output",
                "default_value", "min_value", "max_value",
            };
            Object[] values = new Object[] {
                name, description, new Integer(type), Boolean.valueOf(isOutput),
                defaultValue, minValue, maxValue,
            };

            id = DOMProdTestUtil.getOrAddId(stmt, "STFParameter",
                                            "stf_param_id", columns, values,
                                            lab.getMinimumId(),
                                            lab.getMaximumId());
        }

        return id;
    }

    public String getMaxValue()
    {
        return maxValue;
    }

    public String getMinValue()
    {
        return minValue;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Does this parameter have everything it needs to be saved?
     *
     * @return <tt>true</tt> if it has a name and a known type
     */
    public boolean isComplete()
    {
        return name != null && name.length() > 0 &&
            STFParameterType.getName(type) != null;
    }

    public boolean isOutput()
    {
        return isOutput;
    }

    public void setDefaultValue(String val)
    {
        defaultValue = val;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setMaxValue(String val)
    {
        maxValue = val;
    }

    public void setMinValue(String val)
    {
        minValue = val;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String toString()
    {
        return (isOutput ? "out " : "in ") + STFParameterType.getName(type) +
            " " + name;
    }
}
