package icecube.daq.db.domprodtest;

/**
 * DOMProdTest database problem.
 */
public class DOMProdTestException
    extends Exception
{
    /**
     * Create an exception with the specified message.
     *
     * @param msg error message
     */
    public DOMProdTestException(String msg)
    {
        super(msg);
    }

    /**
     * Wrap another exception.
     *
     * @param ex wrapped exception
     */
    public DOMProdTestException(Exception ex)
    {
        super(ex);
    }
}
