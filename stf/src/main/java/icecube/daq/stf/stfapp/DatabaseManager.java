/*
 * Declares one call that records a DOM's pass or fail result together with a float value.
 */
package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;

public interface DatabaseManager
{

  void addResultToDatabase(String DOMID, boolean bPassed,
                             float value) throws DOMProdTestException;

}
