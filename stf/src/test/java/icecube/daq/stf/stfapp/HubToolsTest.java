/*
 * Drives the SetSTFMode and AllOff tools against the hub started with the 20A and 20B DOMs, found
 * over RMI, and checks the hub's DOM status afterwards.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.*;

import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.stf.StandIns;

import java.rmi.Naming;

import org.junit.Before;
import org.junit.Test;

public class HubToolsTest
{
    private DOMHubCom hub;

    @Before
    public void setUp()
        throws Exception
    {
        StandIns.doms(15200, new String[] { "20A", "20B" }, true);
        hub = (DOMHubCom) Naming.lookup("rmi://localhost/domhubapp");
    }

    @Test
    public void setSTFModeReservesAndListsEachDOMOfTheCard()
        throws Exception
    {
        hub.powerDownAllChannels();
        String out = StandIns.output(new Runnable() {
                public void run() {
                    SetSTFMode.main(new String[] { "localhost", "2" });
                }
            });
        // Lines starting with "hub: " are dropped; each remaining tab-separated line is one DOM of
        // card 2, ending in its DOM letter.
        assertEquals("localhost\t12200\t2\t0\tA\nlocalhost\t12201\t2\t0\tB\n",
                     out.replaceAll("hub: .*\n", ""));
        assertEquals(3, hub.getDOMStatusList().getDOMStatus(0)
                     .getDOMRunState());
        assertEquals(2, hub.getDOMStatusList().getDOMStatus(1)
                     .getReservation());

        out = StandIns.output(new Runnable() {
                public void run() {
                    SetSTFMode.main(new String[] { "localhost", "3" });
                }
            });
        // Only card 2's DOMs were started, so card 3 lists nothing.
        assertEquals("", out.replaceAll("hub: .*\n", ""));
    }

    @Test
    public void allOffPowersDownTheHub()
        throws Exception
    {
        hub.powerUpAllChannels();
        AllOff.main(new String[] { "localhost" });
        assertEquals(0, hub.getDOMStatusList().getDOMCount());
        // Power is restored so later tests find the DOMs again.
        hub.powerUpAllChannels();
    }
}
