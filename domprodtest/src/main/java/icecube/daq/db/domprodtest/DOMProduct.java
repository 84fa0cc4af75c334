package icecube.daq.db.domprodtest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A DOM, assembled around a main board.
 */
public class DOMProduct
    extends Product
{
    private DOMProduct(int id, String domSerial)
    {
        super(id, domSerial);
    }

    /**
     * Add a DOM, its assembly and the main board it holds.
     *
     * @throws DOMProdTestException if the DOM serial number is not valid
     * @throws SQLException if there is a database problem
     */
    public static DOMProduct create(Statement stmt, Laboratory lab,
                                    Technician tech, int mainBoardProductId,
                                    String domSerial)
        throws DOMProdTestException, SQLException
    {
        if (!DOMProdTestUtil.isDOMSerial(domSerial)) {
            throw new DOMProdTestException("Bad DOM serial \"" + domSerial +
                                           "\"");
        }

        Object[] values =
            new Object[] { new Integer(ProductType.getDOMType(stmt)),
                           domSerial, domSerial };
        int id = DOMProdTestUtil.addId(stmt, "Product", "prod_id",
                                       new String[] { "prodtype_id",
                                                      "hardware_serial",
                                                      "tag_serial" },
                                       values, lab.getMinimumId(),
                                       lab.getMaximumId());

        values = new Object[] { new Integer(id), new Integer(tech.getId()),
                                new NowFunction() };
        int assemId = DOMProdTestUtil.addId(stmt, "Assembly", "assem_id",
                                            new String[] { "prod_id",
                                                           "tech_id",
                                                           "datetime" },
                                            values, lab.getMinimumId(),
                                            lab.getMaximumId());

        PreparedStatement pstmt = stmt.getConnection().prepareStatement
            ("insert into AssemblyProduct(assem_id,prod_id)values(?,?)");
        try {
            pstmt.setInt(1, assemId);
            pstmt.setInt(2, mainBoardProductId);
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }

        return new DOMProduct(id, domSerial);
    }

    /**
     * Get the product ID of the DOM whose assembly holds a main board.
     *
     * @throws DOMProdTestException if there is no such DOM
     * @throws SQLException if there is a database problem
     */
    public static int getId(Statement stmt, String mainBoardHardwareSerial)
        throws DOMProdTestException, SQLException
    {
        int mbId = MainBoardProduct.getId(stmt, mainBoardHardwareSerial);
        int assemId = DOMProdTestUtil.getIdInternal
            (stmt, "AssemblyProduct", "assem_id", new String[] { "prod_id" },
             new Object[] { new Integer(mbId) });
        int id = DOMProdTestUtil.getIdInternal
            (stmt, "Assembly", "prod_id", new String[] { "assem_id" },
             new Object[] { new Integer(assemId) });
        if (assemId == DOMProdTestUtil.ILLEGAL_ID ||
            id == DOMProdTestUtil.ILLEGAL_ID)
        {
            throw new DOMProdTestException("No DOM holds main board " +
                                           mainBoardHardwareSerial);
        }
        return id;
    }

    public int getAssemblyId(Statement stmt)
        throws SQLException
    {
        return DOMProdTestUtil.getIdInternal(stmt, "Assembly", "assem_id",
                                             new String[] { "prod_id" },
                                             new Object[] {
                                                 new Integer(getId()) });
    }

    /**
     * Get the hardware serial number of the main board in this DOM.
     *
     * @throws DOMProdTestException if the DOM holds no main board
     * @throws SQLException if there is a database problem
     */
    public String getMainBoardHardwareSerial(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        PreparedStatement pstmt = stmt.getConnection().prepareStatement
            ("select p.hardware_serial from Product p,AssemblyProduct ap," +
             "Assembly a where a.prod_id=? and ap.assem_id=a.assem_id" +
             " and p.prod_id=ap.prod_id");
        try {
            pstmt.setInt(1, getId());
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new DOMProdTestException(this + " holds no main board");
            }
            return rs.getString(1);
        } finally {
            pstmt.close();
        }
    }
}
