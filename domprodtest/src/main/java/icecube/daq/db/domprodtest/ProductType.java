/*
 * Maps a product type name to its ID in the ProductType table through the shared getIdInternal
 * helper. Each getter queries the table again, because nothing here keeps the result.
 */
package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Product type IDs.
 */
public abstract class ProductType
{
    /** Name of the DOM product type. */
    public static final String DOM = "DOM";
    /** Name of the main board product type. */
    public static final String MAIN_BOARD = "Main Board";

    private static int getType(Statement stmt, String name)
        throws SQLException
    {
        int id = DOMProdTestUtil.getIdInternal(stmt, "ProductType",
                                               "prodtype_id",
                                               new String[] { "name" },
                                               new Object[] { name });
        // Turns the helper's not-found value into an SQLException, so the public getters need only
        // declare SQLException; it means the table has no row with that name.
        if (id == DOMProdTestUtil.ILLEGAL_ID) {
            throw new SQLException("Unknown product type " + name);
        }
        return id;
    }

    public static int getDOMType(Statement stmt)
        throws SQLException
    {
        return getType(stmt, DOM);
    }

    public static int getMainBoardType(Statement stmt)
        throws SQLException
    {
        return getType(stmt, MAIN_BOARD);
    }
}
