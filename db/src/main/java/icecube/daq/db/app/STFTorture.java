/*
 * Stress-tests the STF database layer by running several threads that randomly save and delete STF
 * tests and results against one throwaway set of lab, technician, main board and DOM rows. The
 * constructor does everything: it parses options, creates those fixture rows through a shared
 * STFRun, starts the threads and waits for them. It then deletes whatever tests, results and
 * fixtures remain, closes its connection and prints the counters. Threads share the owner's
 * Random, the Stats object and the two lists of live tests and results. Each list is guarded by
 * synchronizing on the list itself.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.domprodtest.Technician;
import icecube.daq.db.stftest.STFResult;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.db.stftest.STFSchemaParser;
import icecube.daq.db.stftest.STFTest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * This class stress-tests the STF database code by creating tests
 * and saving results for these tests from several threads.
 */
public final class STFTorture
{
    /**
     * Number of operations each thread performs when no -r option is given.
     */
    private static final int DEFAULT_REPS = 100;
    /**
     * Number of worker threads started when no -t option is given.
     */
    private static final int DEFAULT_THREADS = 2;

    private int numReps = DEFAULT_REPS;
    private int numThreads = DEFAULT_THREADS;
    /**
     * Long.MIN_VALUE marks "no seed given", so passing exactly that value to -s leaves the
     * generator unseeded.
     */
    private long randomSeed = Long.MIN_VALUE;

    /**
     * Shared by the constructor and every thread, so with more than one thread the order of draws
     * depends on scheduling. A fixed seed therefore does not fix the sequence of operations.
     */
    private Random random;

    private Laboratory lab;
    private Technician tech;
    private MainBoardProduct mainBd;
    private DOMProduct dom;

    /**
     * STFTest objects that were parsed and saved and not yet deleted; every thread touches it only
     * inside synchronized(tests).
     */
    private ArrayList tests;
    /**
     * STFResult objects returned by successful saves and not yet deleted, guarded by
     * synchronized(results).
     */
    private ArrayList results;

    private STFTorture(String[] args)
        throws DOMProdTestException, IOException, SQLException
    {
        // May call System.exit(1) on bad options, before any database row is created.
        processArgs(args);

        random = new Random();
        if (randomSeed != Long.MIN_VALUE) {
            random.setSeed(randomSeed);
        }

        // Starting from null lets cleanStatic skip fixtures whose create call never ran or threw.
        lab = null;
        tech = null;
        mainBd = null;
        dom = null;

        // This connection and statement serve only fixture creation and final cleanup; each thread
        // opens its own pair from the same run.
        final STFRun run = new STFRun();
        Connection conn = run.getConnection();
        Statement stmt = run.getStatement(conn);
        Stats stats = new Stats();

        try {
            int labId =
                Laboratory.create(stmt, "FAKE", 'F', 1900000000, 1999999999);
            lab = new Laboratory(stmt, labId);

            int techId = Technician.create(stmt, lab, "FAKE");
            tech = new Technician(stmt, techId);

            mainBd = MainBoardProduct.create(stmt, lab, "76543210");

            dom = DOMProduct.create(stmt, lab, tech, mainBd.getId(),
                                    "XX401P0001");

            // The lists are created only after every fixture exists, so if a create call throws
            // they stay null and cleanStatic's null checks skip them.
            tests = new ArrayList();
            results = new ArrayList();

            Thread myThread = Thread.currentThread();

            // Set on the shared run before any thread starts, so every thread's save sees the same
            // lab and technician names.
            run.setLaboratory(lab.getName());
            run.setTechnician(tech.getName());

            Thread[] thr = new Thread[numThreads];
            for (int i = 0; i < numThreads; i++) {
                // All threads receive the same STFRun and Stats instances, so Stats sees the
                // combined counts of every thread.
                thr[i] = new TortureThread(this, "T" + i, run, stats);
            }

            System.out.println("Waiting for threads");
            for (int i = 0; i < numThreads; i++) {
                thr[i].start();
            }

            // Polls with yield until no thread reports isAlive, so cleanup below starts only after
            // every thread has left torture().
            boolean active = true;
            while (active) {
                Thread.yield();
                active = false;
                for (int i = 0; i < thr.length; i++) {
                    active |= thr[i].isAlive();
                }
            }
        } finally {
            // Runs on both normal exit and exception, so fixture rows are removed even when a
            // create step or thread start fails.
            cleanStatic(stmt);
        }

        // These closes and the stats dump run only when the try block finished without throwing;
        // close errors are ignored.
        try { stmt.close(); } catch (SQLException ex) { }
        try { conn.close(); } catch (SQLException ex) { }
        try { run.close(); } catch (SQLException ex) { }

        stats.dump();
    }

    /**
     * Picks the main board or the DOM with equal chance, picks a random saved test under the tests
     * lock, builds result XML outside the lock and saves it through the run. Every STFResult in
     * the returned list is recorded for later deletion. Exceptions in the list are printed rather
     * than thrown.
     */
    private void addResult(Statement stmt, STFRun run)
    {
        Product product;
        if (random.nextInt(2) == 0) {
            product = mainBd;
        } else {
            product = dom;
        }

        STFTest test;
        synchronized (tests) {
            final int numTests = tests.size();
            if (numTests == 0) {
                System.err.println("deleteTest called but no tests found");
                return;
            }

            final int idx = random.nextInt(numTests);
            test = ((STFTest) tests.get(idx));
        }

        // Built outside the tests lock, so a concurrent deleteTest may already have removed the
        // chosen test.
        final String resultXML = FakeResultString.get(stmt, test, product);
        // Fixed duration passed to every save.
        final double dur = 12.34;

        ArrayList list;
        try {
            // A save failure returns early, so nothing from that call is added to results.
            list = run.save(resultXML, false, dur);
        } catch(DOMProdTestException dpte) {
            System.err.println("Couldn't save result");
            dpte.printStackTrace();
            return;
        }

        synchronized (results) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof Exception) {
                    ((Exception) obj).printStackTrace();
                } else if (obj instanceof STFResult) {
                    results.add(obj);
                } else {
                    System.err.println("Unknown result object " +
                                       obj.getClass().getName() + ": " + obj);
                }
            }
        }
    }

    /**
     * Generates fake test XML, parses it into an STFTest and saves it under the fixture lab. The
     * test enters the shared list only when both parse and save succeed, so the list holds only
     * saved tests. Failures are printed, not thrown.
     */
    private void addTest(Statement stmt)
    {
        final String testXML = FakeTestString.get();

        STFTest test;
        try {
            test = STFSchemaParser.parse(testXML);
        } catch(Exception ex) {
            System.err.println("Couldn't parse testXML\n" + testXML);
            ex.printStackTrace();
            test = null;
        }

        if (test != null) {
            try {
                test.save(stmt, lab);
            } catch(Exception ex) {
                System.err.println("Couldn't save test " + test);
                ex.printStackTrace();
                test = null;
            }

            if (test != null) {
                synchronized (tests) {
                    tests.add(test);
                }
            }
        }
    }

    /**
     * Deletes in reverse creation order: results, then tests, then DOM, main board, technician and
     * laboratory. Each failure is logged and skipped so the later deletions still run. No lock is
     * taken because in the normal path all threads have finished.
     */
    private void cleanStatic(Statement stmt)
    {
        if (results != null && results.size() > 0) {
            Iterator iter = results.iterator();
            while (iter.hasNext()) {
                STFResult res = (STFResult) iter.next();
                try {
                    res.delete(stmt);
                } catch (SQLException sqle) {
                    System.err.println("Failed to delete result " + res);
                    sqle.printStackTrace();
                }
            }
        }

        if (tests != null && tests.size() > 0) {
            Iterator iter = tests.iterator();
            while (iter.hasNext()) {
                STFTest test = (STFTest) iter.next();
                try {
                    test.delete(stmt);
                } catch (SQLException sqle) {
                    System.err.println("Failed to delete test " + test);
                    sqle.printStackTrace();
                }
            }
        }

        if (dom != null) {
            try {
                deleteDOM(stmt, dom);
            } catch (SQLException sqle) {
                System.err.println("Failed to delete DOM " + dom);
                sqle.printStackTrace();
            }
        }

        if (mainBd != null) {
            try {
                deleteMainBoard(stmt, mainBd);
            } catch (SQLException sqle) {
                System.err.println("Failed to delete MainBoard " + mainBd);
                sqle.printStackTrace();
            }
        }

        if (tech != null) {
            try {
                deleteTechnician(stmt, tech);
            } catch (SQLException sqle) {
                System.err.println("Failed to delete technician " +
                                   tech.getName());
                sqle.printStackTrace();
            }
        }

        if (lab != null) {
            try {
                deleteLaboratory(stmt, lab);
            } catch (SQLException sqle) {
                System.err.println("Failed to delete laboratory " +
                                   lab.getName());
                sqle.printStackTrace();
            }
        }
    }

    /**
     * Reads the DOM's assembly id before deleting anything, then removes the Assembly row, its
     * AssemblyProduct links and finally the DOM's Product row.
     */
    private static final void deleteDOM(Statement stmt, DOMProduct dom)
        throws SQLException
    {
        // delete auxiliary data
        final int assem_id = dom.getAssemblyId(stmt);
        stmt.executeUpdate("delete from Assembly where assem_id=" +
                           assem_id);
        stmt.executeUpdate("delete from AssemblyProduct where assem_id=" +
                           assem_id);
        stmt.executeUpdate("delete from Product where prod_id=" +
                           dom.getId());
    }

    /**
     * Removes only the laboratory row itself; it is called last so the technician and products
     * created under it are already gone.
     */
    private static final
        void deleteLaboratory(Statement stmt, Laboratory lab)
        throws SQLException
    {
        stmt.executeUpdate("delete from Laboratory where lab_id=" + lab.getId());
    }

    /**
     * Removes every AssemblyProduct link naming the board before the board's Product row.
     */
    private static final
        void deleteMainBoard(Statement stmt, MainBoardProduct mbProd)
        throws SQLException
    {
        // delete auxiliary data
        stmt.executeUpdate("delete from AssemblyProduct where prod_id=" +
                           mbProd.getId());
        // delete primary data
        stmt.executeUpdate("delete from Product where prod_id=" +
                           mbProd.getId());
    }

    /**
     * Removes a random result from the list and deletes it from the database while still holding
     * the lock. The entry leaves the list even if the delete fails, so cleanStatic will not retry
     * it.
     */
    private void deleteResult(Statement stmt)
    {
        synchronized (results) {
            final int numResults = results.size();
            if (numResults == 0) {
                System.err.println("deleteResult called but no results found");
                return;
            }

            final int idx = random.nextInt(numResults);
            STFResult result = ((STFResult) results.remove(idx));
            try {
                result.delete(stmt);
            } catch (SQLException sqle) {
                System.err.println("Failed to delete result " + result);
                sqle.printStackTrace();
            }
        }
    }

    /**
     * Deletes the technician row by id; cleanStatic calls it only after the products that were
     * created with this technician.
     */
    private static final
        void deleteTechnician(Statement stmt, Technician tech)
        throws SQLException
    {
        stmt.executeUpdate("delete from Technician where tech_id=" +
                           tech.getId());
    }

    /**
     * Same pattern as deleteResult for tests: the test is removed from the list before its
     * database delete, and a failed delete is only logged.
     */
    private void deleteTest(Statement stmt)
    {
        synchronized (tests) {
            final int numTests = tests.size();
            if (numTests == 0) {
                System.err.println("deleteTest called but no tests found");
                return;
            }

            final int idx = random.nextInt(numTests);
            STFTest test = ((STFTest) tests.remove(idx));
            try {
                test.delete(stmt);
            } catch (SQLException sqle) {
                System.err.println("Failed to delete test " + test);
                sqle.printStackTrace();
            }
        }
    }

    /**
     * Options are recognized by their second character only, so "-reps 50" works like "-r 50". A
     * dash followed by any other letter is skipped silently. Example: "-t 4 -r 50" sets numThreads
     * 4 and numReps 50. All errors are collected before a single usage message and exit.
     */
    private void processArgs(String[] args)
    {
        boolean bad = false;

        int i = 0;
        while (i < args.length) {
            if (args[i].length() < 2 || args[i].charAt(0) != '-') {
                System.err.println("Unknown keyword '" + args[i] + "'");
                bad = true;
                i++;
                continue;
            }

            switch (args[i].charAt(1)) {
            case 'r':
                if (i + 1 >= args.length) {
                    System.err.println("No argument found for" +
                                       " '-r(epetitions)'");
                    bad = true;
                    break;
                }

                try {
                    // The pre-increment consumes the value, so the i++ at the loop's end moves to
                    // the next keyword, even when parsing failed.
                    numReps = Integer.parseInt(args[++i]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Bad number of repetitions '" + args[i] +
                                       "': " + nfe.getMessage());
                    bad = true;
                }
                break;
            case 's':
                if (i + 1 >= args.length) {
                    System.err.println("No argument found for" +
                                       " '-s(eedRandom)'");
                    bad = true;
                    break;
                }

                try {
                    randomSeed = Long.parseLong(args[++i]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Bad random seed '" + args[i] + "': " +
                                       nfe.getMessage());
                    bad = true;
                }
                break;
            case 't':
                if (i + 1 >= args.length) {
                    System.err.println("No argument found for" +
                                       " '-t(hreads)'");
                    bad = true;
                    break;
                }

                try {
                    numThreads = Integer.parseInt(args[++i]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Bad number of threads '" + args[i] +
                                       "': " + nfe.getMessage());
                    bad = true;
                }
                break;
            }

            // Also reached after a missing-value error, which then ends the loop because i passes
            // the last argument.
            i++;
        }

        if (bad) {
            System.err.println("Usage: " + getClass().getName() +
                               " [-r(epetitions) numReps]" +
                               " [-s(eedRandom) seedNum]" +
                               " [-t(hreads) numThreads]");
            System.exit(1);
        }
    }

    /**
     * Torture thread.
     */
    static class TortureThread
        extends Thread
    {
        /**
         * Shared with the owner and every other thread; used here only to open this thread's own
         * connection and as the target of saves.
         */
        private STFRun run;
        private Stats stats;

        /**
         * Gives access to the owner's lists, Random, fixtures and numReps.
         */
        private final STFTorture owner;

        /**
         * Constructor
         */
        TortureThread(STFTorture owner, String name, STFRun run, Stats stats)
            throws DOMProdTestException, IOException, SQLException
        {
            // Names the threads "T0", "T1" and so on.
            super(name);

            this.owner = owner;
            this.run = run;
            this.stats = stats;
        }

        /**
         * Required implementation of run() for Runnable interface.
         */
        public void run()
        {
            // An SQLException from opening the connection or statement ends this thread after a
            // stack trace; the owner's wait loop then sees it as finished.
            try {
                torture();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        private void torture()
            throws SQLException
        {
            // Per-thread connection and statement, closed in the finally below whatever the loop
            // does.
            Connection conn = run.getConnection();
            Statement stmt = run.getStatement(conn);

            try {
                for (int rep = 0; rep < owner.numReps; rep++) {
                    // With no saved test an add is forced, because addResult needs one. With no
                    // result an add is also forced, because deleteResult needs one. The sizes are
                    // read without a lock, so another thread can change them before the call; the
                    // called methods recheck under the lock and print a message when empty.
                    if (owner.tests.size() == 0) {
                        owner.addTest(stmt);
                        // Stats counts attempts: the counter rises even when the add printed a
                        // failure and stored nothing.
                        stats.addedTest();
                    } else if (owner.results.size() == 0) {
                        owner.addResult(stmt, run);
                        stats.addedResult();
                    } else {
                        // With both lists non-empty, add test, add result, delete test and delete
                        // result each get a one-in-four chance; nextInt(4) yields only 0 to 3, so
                        // the default is never reached.
                        switch (owner.random.nextInt(4)) {
                        case 0:
                            owner.addTest(stmt);
                            stats.addedTest();
                            break;
                        case 1:
                            owner.addResult(stmt, run);
                            stats.addedResult();
                            break;
                        case 2:
                            owner.deleteTest(stmt);
                            stats.deletedTest();
                            break;
                        case 3:
                            owner.deleteResult(stmt);
                            stats.deletedResult();
                            break;
                        default:
                            System.err.println("BOGUS");
                            break;
                        }
                    }
                }
            } finally {
                try { stmt.close(); } catch (SQLException sqle) { }
                try { conn.close(); } catch (SQLException sqle) { }
            }
        }
    }

    /**
     * The whole torture run happens inside the constructor; the instance is not used after it
     * returns.
     */
    public static final void main(String[] args)
        throws DOMProdTestException, IOException, SQLException
    {
        new STFTorture(args);
    }
}
