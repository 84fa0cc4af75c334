package icecube.daq.db.domprodtest;

/**
 * Column value which stands for the SQL time of the insert.
 */
public class NowFunction
{
    public String toString()
    {
        return "now()";
    }
}
