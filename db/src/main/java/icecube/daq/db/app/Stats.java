/*
 * Counters shared by the torture threads; each is bumped under the object's lock, so concurrent
 * threads lose no counts.
 */
package icecube.daq.db.app;

/**
 * Counts of what the torture threads added and deleted.
 */
class Stats
{
    private int addedTests;
    private int addedResults;
    private int deletedTests;
    private int deletedResults;

    synchronized void addedResult()
    {
        addedResults++;
    }

    synchronized void addedTest()
    {
        addedTests++;
    }

    synchronized void deletedResult()
    {
        deletedResults++;
    }

    synchronized void deletedTest()
    {
        deletedTests++;
    }

    /**
     * Prints the two lines whose form DBProgramsTest matches with a regular expression.
     */
    synchronized void dump()
    {
        System.out.println("Added " + addedTests + " tests, " + addedResults +
                           " results");
        System.out.println("Deleted " + deletedTests + " tests, " +
                           deletedResults + " results");
    }
}
