package icecube.daq.stf;

import icecube.daq.db.app.AddSchema;
import icecube.daq.db.stftest.ProductUtil;
import icecube.daq.db.stftest.STFRun;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.DOMSimulator;

/**
 * Test helper: starts the stand-ins (simulated DOMs, hub, DOR device nodes)
 * and puts the boards and test schemas in the database.
 */
public final class StandIns
{
    /** Project root, where the stand-in scripts are. */
    public static final File ROOT = new File(System.getenv("HOME"));

    private static Map started = new HashMap();

    /** Start simulated DOMs once per base port (and the hub on 1099 if asked). */
    public static synchronized List doms(int basePort, String[] cwds,
                                         boolean hub)
        throws Exception
    {
        Integer key = new Integer(basePort);
        if (!started.containsKey(key)) {
            started.put(key, DOMSimulator.start(basePort, cwds,
                                                hub ? 1099 : 0));
        }
        return (List) started.get(key);
    }

    /** Link /dev/dhc nodes to the simulated DOMs; stop() ends the links. */
    public static Process dorDevices(int basePort, String[] cwds)
        throws Exception
    {
        String[] cmd = new String[cwds.length + 3];
        cmd[0] = "bash";
        cmd[1] = new File(ROOT, "stubs/bin/dor-devices.sh").getPath();
        cmd[2] = Integer.toString(basePort);
        System.arraycopy(cwds, 0, cmd, 3, cwds.length);
        Process p = new ProcessBuilder(cmd)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectErrorStream(true).start();
        for (int i = 0; i < cwds.length; i++) {
            String c = cwds[i];
            File dev = new File("/dev/dhc" + c.charAt(0) + "w" + c.charAt(1) +
                                "d" + c.charAt(2));
            for (int t = 0; t < 100 && !dev.exists(); t++) {
                Thread.sleep(100);
            }
        }
        return p;
    }

    public static void stop(Process p)
    {
        p.descendants().forEach(ph -> ph.destroy());
        p.destroy();
    }

    /**
     * Store the main boards of the simulated DOMs (given as to DOMSimulator),
     * each with a tag serial.
     */
    public static void boards(String[] cwds)
        throws Exception
    {
        STFRun run = new STFRun();
        ProductUtil util = new ProductUtil(run);
        for (int i = 0; i < cwds.length; i++) {
            String c = cwds[i].toLowerCase();
            util.addMainboard(c.indexOf('=') > 0 ? c.substring(4) :
                              "00000000" + c.substring(0, 2) + "0" +
                              c.charAt(2), "MB-" + cwds[i].substring(0, 3));
        }
        run.close();
    }

    public static void schema(String path)
        throws Exception
    {
        AddSchema.main(new String[] { new File(ROOT, path).getPath() });
    }

    /** Run a main method and return what it printed. */
    public static String output(Runnable main)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return buf.toString();
    }

    /** Find a component of a class (and text, if given) in a window. */
    public static Component find(Container top, Class cls, String text)
    {
        Component[] comps = top.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (cls.isInstance(comps[i]) && (text == null ||
                text.equals(((javax.swing.AbstractButton) comps[i]).getText())))
            {
                return comps[i];
            }
            if (comps[i] instanceof Container) {
                Component c = find((Container) comps[i], cls, text);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }
}
