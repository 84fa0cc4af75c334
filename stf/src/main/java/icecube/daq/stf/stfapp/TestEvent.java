/*
 * Value object for one test outcome on a DOM. It holds a pass flag, the DOM ID and the serial
 * number, plus an optional test name, message, test output and error. Each constructor sets the
 * fields it is not given to defaults: testName "none", message and testOutput empty strings, and
 * error null. Only values passed in by a caller can make those getters return null. No setters
 * exist, so fields are fixed after construction.
 */
package icecube.daq.stf.stfapp;

public class TestEvent {

    private boolean             passed;
    private String              DOMID;
    private String              testName;
    private String              message;
    private String              testOutput;
    private String              serial; // Serial number of DOM
    private Throwable           error;

    public TestEvent(boolean passed, String DOMID, String serial) {
        this.passed = passed;
        this.DOMID = DOMID;
        testName = "none";
        message = "";
        testOutput = "";
        error = null;
        this.serial = serial;
    }

    /**
     * Error constructor and the only one that stores a Throwable; testName stays "none".
     */
    public TestEvent(String msg, boolean passed, String DOMID, String serial, Throwable error) {
        this.passed = passed;
        this.DOMID = DOMID;
        testName = "none";
        message = msg;
        testOutput = "";
        this.error = error;
        this.serial = serial;
    }

    /**
     * The testResult argument is exposed through getTestOutput, not getMessage, which stays empty.
     */
    public TestEvent(boolean passed, String DOMID, String serial, String testName, String testResult) {
        this.passed = passed;
        this.DOMID = DOMID;
        this.testName = testName;
        message = "";
        testOutput = testResult;
        error = null;
        this.serial = serial;
    }

    public TestEvent(String msg, boolean passed, String DOMID, String serial, String testName, String testResult) {
        this.passed = passed;
        this.DOMID = DOMID;
        this.testName = testName;
        message = msg;
        testOutput = testResult;
        error = null;
        this.serial = serial;
    }

    // Access methods
    public String getDOM() {
        return DOMID;
    }

    public String getTest() {
        return testName;
    }

    public boolean getResult() {
        return passed;
    }

    public String getMessage() {
        return message;
    }

    public String getTestOutput() {
        return testOutput;
    }

    public String getSerial() {
        return serial;
    }

    public Throwable getError() {
        return error;
    }

}
