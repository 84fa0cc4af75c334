package icecube.daq.stf.stfapp;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Handle writing a text summary of test results.
 */
public class RunSummary {

    private PrintWriter out;
    private static DateFormat format=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    /**
     * Create a summary that writes to the supplied stream.
     * @param out The output destination.
     */
    public RunSummary(OutputStream out) {
        // Autoflush is on, so each println reaches the stream at once.
        this.out = new PrintWriter(out, true);
    }

    /**
     * Append a single test result entry to the report.  Simply add the
     * stringified test name, failure reason, and a pass/fail indicator.
     *
     * @param test The name of the test.
     * @param resultString A string indicating the cause of failure, or a blank
     *                     string for tests that passed.
     * @param passed true for a test that passed, false for one which failed.
     */
    public void appendResult(String test, String resultString, boolean passed) {
        // Each line is 120 blanks with fields written over fixed columns. The date starts at 0,
        // the test at 25 and the reason at 40, cut to 78 chars so it ends by column 118. P or F
        // goes at column 119.
        StringBuffer buff = new StringBuffer(120);
        for (int i=0; i<120; i++)
            buff.insert(i, " ");
        // The timestamp is formatted from the current UTC calendar time.
        GregorianCalendar nowCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        format.setTimeZone(nowCal.getTimeZone());
        String datestr = format.format(nowCal.getTime());

        // line up the columns;
        buff.replace(0, datestr.length(), datestr);
        buff.replace(25, 25 + test.length(), test);
        if (resultString.length() >= 78)
            resultString = resultString.substring(0, 78);
        buff.replace(40, 40 + resultString.length(), resultString);
        if(passed)
            buff.replace(119, 120, "P");
        else
            buff.replace(119, 120, "F");
        out.println(buff);
        out.flush();
    }

    /**
     * Flush, then close the output.
     */
    public void close() {
        out.flush();
        out.close();
    }
}
