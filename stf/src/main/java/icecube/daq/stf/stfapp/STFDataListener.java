package icecube.daq.stf.stfapp;

import java.util.EventListener;

/**
 * Listener for a test result event.
 */
public interface STFDataListener extends EventListener {

   /**
    * Callback through which the result of a test is returned.
    */
    void testPerformed(TestEvent evt);
    
}
