/*
 * Holds the database ID and hardware serial fixed at construction; only classes in this package
 * can construct it.
 */
package icecube.daq.db.domprodtest;

/**
 * A product stored in the Product table.
 */
public abstract class Product
{
    private int id;
    private String hardwareSerial;

    Product(int id, String hardwareSerial)
    {
        this.id = id;
        this.hardwareSerial = hardwareSerial;
    }

    public String getHardwareSerial()
    {
        return hardwareSerial;
    }

    public int getId()
    {
        return id;
    }

    public String toString()
    {
        // Drops the package prefix, so ID 5 with serial ab12 prints as MainBoardProduct#5[ab12].
        String clsName = getClass().getName();
        return clsName.substring(clsName.lastIndexOf('.') + 1) + "#" + id +
            "[" + hardwareSerial + "]";
    }
}
