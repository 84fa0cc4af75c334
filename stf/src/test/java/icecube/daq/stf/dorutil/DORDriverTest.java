/*
 * Runs its own main in a child JVM through fake-driver.sh, which is given the temp folder as the
 * driver tree, then checks what main printed and wrote. main lists each card with its FPGA version
 * and each pair's flags, then powers pair 0 of the first card, softboots its DOM 1, powers
 * everything off and prints that DOM's device file and the buffer size. The test reads back the
 * files those calls left in the tree.
 */
package icecube.daq.stf.dorutil;

import static org.junit.Assert.*;

import icecube.daq.stf.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DOR calls, in a fake driver tree bound over /proc/driver.
 */
public class DORDriverTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Run inside the fake driver tree by the test below. */
    public static void main(String[] args)
        throws Exception
    {
        for (Iterator c = DOR.getCards().iterator(); c.hasNext(); ) {
            DORCard card = (DORCard) c.next();
            System.out.print("card " + card.getNumber() + " " +
                             card.getFpgaVersion());
            for (Iterator p = card.getPairs().iterator(); p.hasNext(); ) {
                DORPair pair = (DORPair) p.next();
                // Each pair prints as its number, + or - for plugged in, on or off, then A and/or
                // B for the DOMs present, e.g. "0+offAB".
                System.out.print(" " + pair.getNumber() +
                                 (pair.isPluggedIn() ? "+" : "-") +
                                 (pair.isPowered() ? "on" : "off") +
                                 (pair.hasDom0() ? "A" : "") +
                                 (pair.hasDom1() ? "B" : ""));
            }
            System.out.println();
        }
        DORPair pair = (DORPair)
            ((DORCard) DOR.getCards().get(0)).getPairs().get(0);
        pair.power(true);
        pair.softboot(1);
        DOR.power(false);
        // The expected output shows DOM 1 of card 1 pair 0 as /dev/dhc1w0dB.
        System.out.println(pair.getDevFile(1) + " " + DOR.bufferSize());
    }

    private String read(String path)
        throws Exception
    {
        return new String(Files.readAllBytes(new File(tmp.getRoot(),
                                                      path).toPath()));
    }

    @Test
    public void readsAndWritesTheDriverTree()
        throws Exception
    {
        Process p = new ProcessBuilder(new String[] {
                "bash", new File(StandIns.ROOT, "stubs/bin/fake-driver.sh")
                .getPath(), tmp.getRoot().getPath(),
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                DORDriverTest.class.getName() })
            .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child can't block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains(
            "card 1 0x012c 0+offAB 1-off 2-off 3-off\n" +
            "card 2 0x022c 0+offAB 1-off 2-off 3-off\n" +
            "/dev/dhc1w0dB 4096\n"));
        // power(true) wrote "on", softboot(1) wrote "reset" under domB, and DOR.power(false) wrote
        // "off" to pwrall.
        assertEquals("on", read("domhub/card1/pair0/pwr"));
        assertEquals("reset", read("domhub/card1/pair0/domB/softboot"));
        assertEquals("off", read("domhub/pwrall"));
    }
}
