package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A DOM main board, known by its hardware serial number.
 */
public class MainBoardProduct
    extends Product
{
    private MainBoardProduct(int id, String hardwareSerial)
    {
        super(id, hardwareSerial);
    }

    /**
     * Add a main board.
     *
     * @throws DOMProdTestException if the serial number is not valid
     * @throws SQLException if there is a database problem
     */
    public static MainBoardProduct create(Statement stmt, Laboratory lab,
                                          String hardwareSerial)
        throws DOMProdTestException, SQLException
    {
        if (!DOMProdTestUtil.isMainBoardSerial(hardwareSerial)) {
            throw new DOMProdTestException("Bad main board serial \"" +
                                           hardwareSerial + "\"");
        }

        Object[] values =
            new Object[] { new Integer(ProductType.getMainBoardType(stmt)),
                           hardwareSerial };
        int id = DOMProdTestUtil.addId(stmt, "Product", "prod_id",
                                       new String[] { "prodtype_id",
                                                      "hardware_serial" },
                                       values, lab.getMinimumId(),
                                       lab.getMaximumId());
        return new MainBoardProduct(id, hardwareSerial);
    }

    /**
     * Get the product ID of a main board.
     *
     * @throws DOMProdTestException if there is no such main board
     * @throws SQLException if there is a database problem
     */
    public static int getId(Statement stmt, String hardwareSerial)
        throws DOMProdTestException, SQLException
    {
        Object[] values =
            new Object[] { new Integer(ProductType.getMainBoardType(stmt)),
                           hardwareSerial };
        int id = DOMProdTestUtil.getIdInternal(stmt, "Product", "prod_id",
                                               new String[] {
                                                   "prodtype_id",
                                                   "hardware_serial" },
                                               values);
        if (id == DOMProdTestUtil.ILLEGAL_ID) {
            throw new DOMProdTestException("Unknown main board " +
                                           hardwareSerial);
        }
        return id;
    }
}
