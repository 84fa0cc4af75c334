/*
 * Checks that STFParameterLookup returns a parameter stored by the atwd_pulser schema, with its
 * type and range, and null for an unknown parameter or test.
 */
package icecube.daq.stf.autogen;

import static org.junit.Assert.*;

import icecube.daq.db.stftest.STFParameter;
import icecube.daq.stf.StandIns;

import org.junit.Test;

public class STFParameterLookupTest
{
    @Test
    public void findsStoredDefinitionOrNull()
        throws Exception
    {
        StandIns.schema("stfappatwd/schema/atwd_pulser.xml");
        STFParameter p = STFParameterLookup.lookup("atwd_pulser", "clock_mhz");
        assertEquals(5, p.getType());
        assertEquals("20", p.getMinValue());
        assertEquals("40", p.getMaxValue());
        assertNull(STFParameterLookup.lookup("atwd_pulser", "no_such"));
        assertNull(STFParameterLookup.lookup("no_such_test", "clock_mhz"));
    }
}
