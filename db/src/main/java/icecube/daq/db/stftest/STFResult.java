/*
 * Holds one test result, either parsed from XML or rebuilt from database rows, and writes it to or
 * removes it from the database through a caller-supplied JDBC Statement. A parsed result starts
 * with a name and raw XML. Version, board serial, pass and runnable flags and a name-to-string
 * parameter map are then filled in through the setters and addParameter. save checks those fields,
 * resolves the product and test ids, and inserts the STFResult row, then its XML row, then the
 * STFResultParameter rows keyed by the new id. delete removes the same three kinds of rows,
 * children first. listByDate builds lightweight instances from the newest rows, without parameters
 * or XML.
 */
package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class STFResult {
  /**
   * Holds -1 until save assigns the id returned by the STFResult insert; the XML, parameter and
   * delete statements all use it as the foreign key.
   */
  private int id;
  private String name;
  private String version;
  private String description;
  private String rawXML;

  private String boardId;
  private Timestamp dateTested;
  private double temp;
  private boolean runnable;
  private boolean passed;
  /**
   * Maps parameter names to raw string values; it is null on instances built by the database
   * constructor, which is why hasParameters and toString test for null.
   */
  private HashMap map;

  /**
   * Starts with id -1 and an empty parameter map; version and board id stay null until their
   * setters run, so save rejects the object until then.
   */
  public STFResult(String name, String rawXML) {
    this.id = -1;
    this.name = name;
    this.rawXML = rawXML;
    map = new HashMap();
  }

  /**
   * Only used to build objects based on DB info.
   * @param id - internal database ID
   * @param name - test name
   * @param version - test version
   * @param boardId - hardware serial number
   * @param dateTested - test date
   * @param temp - test temperature
   * @param passed - test passed/failed
   * @param runnable - test was runnable
   */
   private STFResult(int id, String name, String version, String boardId,
                     Timestamp dateTested, double temp, boolean passed,
                     boolean runnable)
   {
    this.id = id;
    this.name = name;
    this.version = version;
    this.boardId = boardId;
    this.dateTested = dateTested;
    this.temp = temp;
    this.runnable = runnable;
    this.passed = passed;
  }

  /**
   * Rejects a null name or value and keeps the first value when a name repeats. It returns false
   * in both cases so the caller can report the problem, and true only when the pair was stored.
   */
  public boolean addParameter(String name, String val) {
    if(name == null || val == null) {
      return false;
    }

    if(map.containsKey(name)) {
      return false;
    }

    map.put(name, val);
    return true;
  }

  /**
   * Inserts the STFResult row through DOMProdTestUtil.addId, passing the laboratory's minimum and
   * maximum id, and returns the new stf_result_id. A mainId of -1 leaves out the bmj_id column;
   * any other value is written as bmj_id. dateTested must already be set, which save does before
   * calling here.
   */
  private int createResult(Statement stmt, Laboratory labObj, int productId, 
                           int stfTestId, int techId, int mainId)
    throws SQLException
  {
    String[] colNames;
    Object[] colVals;
    if(mainId == -1) {
      colNames = new String[] { "prod_id", "tech_id", "stf_test_id",
                                "date_tested", "passed", "runnable", "temp" };
      colVals = new Object[] { new Integer(productId), new Integer(techId),
                               new Integer(stfTestId),
                               dateTested.toString(),
                               passed ? Boolean.TRUE : Boolean.FALSE,
                               runnable ? Boolean.TRUE : Boolean.FALSE,
                               new Double(temp)
      };
    } else {
      colNames = new String[] { "prod_id", "tech_id", "bmj_id",
                                "stf_test_id", "date_tested", "passed",
                                "runnable", "temp" };
      colVals = new Object[] { new Integer(productId), new Integer(techId),
                               new Integer(mainId),
                               new Integer(stfTestId),
                               dateTested.toString(),
                               passed ? Boolean.TRUE : Boolean.FALSE,
                               runnable ? Boolean.TRUE : Boolean.FALSE,
                               new Double(temp)
      };
    }

    return DOMProdTestUtil.addId(stmt, "STFResult", "stf_result_id", colNames,
                                 colVals, labObj.getMinimumId(),
                                 labObj.getMaximumId());
  }

  /**
   * Writes every stored parameter under this result's id, so createResult must have set id first.
   * A name that the test definition does not know is reported on stderr and skipped, so the save
   * does not fail.
   */
  private void createResultParameters(Statement stmt, Laboratory labObj,
                                      STFTest testObj)
    throws DOMProdTestException, SQLException
  {
    Iterator iter = map.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry ent = (Map.Entry) iter.next();
      String key = (String) ent.getKey();
      String val = (String) ent.getValue();

      STFParameter param = testObj.getParameter(key);
      if(param == null) {
        System.err.println("Couldn't find " + testObj + " parameter " + key);
        continue;
      }

      int paramId = param.getId(stmt, labObj);
      // type 6 is an array of whitespace-separated values
      if(param.getType() == 6) {
        saveParameterArray(stmt, id, paramId, val);
      } else {
        saveParameter(stmt, id, paramId, val);
      }
    }
  }

  /**
   * Stores the full raw XML text against this result's id and requires exactly one inserted row,
   * otherwise it throws SQLException.
   */
  private void createResultXML(Statement stmt) throws SQLException {
    final String cmd =
      "insert into STFResultXML(stf_result_id,text)values(" + id + "," +
      DOMProdTestUtil.quoteString(rawXML) + ")";
    int rowCount = stmt.executeUpdate(cmd);
    if(rowCount != 1) {
      throw new SQLException("Expected to insert 1 row, not " + rowCount);
    }
  }

  /**
   * Child rows go first, parameters and then XML, before the STFResult row they reference.
   * deleteResultXML and deleteResult each require exactly one deleted row, so a result with no XML
   * row throws here and its STFResult row is left in place.
   */
  public void delete(Statement stmt) throws SQLException {
    deleteResultParameters(stmt);
    deleteResultXML(stmt);
    deleteResult(stmt);
  }

  private void deleteResult(Statement stmt) throws SQLException {
    final String cmd = "delete from STFResult where stf_result_id=" + id;
    int rowCount = stmt.executeUpdate(cmd);

    if(rowCount != 1) {
      throw new SQLException("Expected to delete 1 row, not " + rowCount);
    }
  }

  private void deleteResultParameters(Statement stmt) throws SQLException {
    final String cmd =
      "delete from STFResultParameter where stf_result_id=" + id;
    stmt.executeUpdate(cmd);

    // rowCount may be zero, since there may not be any rows to delete
  }

  private void deleteResultXML(Statement stmt) throws SQLException {
    final String cmd =
      "delete from STFResultXML where stf_result_id=" + id;
    int rowCount = stmt.executeUpdate(cmd);

    if(rowCount != 1) {
      throw new SQLException("Expected to delete 1 row, not " + rowCount);
    }
  }

  /**
   * Prints the header, board and outcome, then every parameter; when runnable is false the outcome
   * reads NOT RUNNABLE whatever passed holds.
   */
  void dump() {
    System.out.println("Test " + name + " version " + version + ": " +
                       description);
    System.out.println("Board " + boardId);
    System.out.println("Test " + (runnable ? (passed ? "passed" : " FAILED")
                                           : "NOT RUNNABLE"));
    System.out.println();
    for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
      String key = (String) iter.next();
      System.out.println(key + ": " + map.get(key));
    }
  }

  public String getBoardId() {
    return boardId;
  }

  public Timestamp getDateTested() {
    return dateTested;
  }

  public String getDescription() {
    return description;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Iterates the live entry set, so calling remove on the iterator also drops that parameter from
   * this result.
   */
  public Iterator getParameters() {
    return map.entrySet().iterator();
  }

  public String getVersion() {
    return version;
  }

  public String getXML() {
    return rawXML;
  }

  public boolean hasParameters() {
    return map != null && map.size() > 0;
  }

  /**
   * Applies the same required-field checks that save makes before writing.
   */
  public boolean isComplete() {
    return name != null && version != null && boardId != null &&
      map.size() > 0;
  }

  public boolean isPassed() {
    return passed;
  }

  public boolean isRunnable() {
    return runnable;
  }

  /**
   * Returns at most limit results, newest date first with ties broken by descending result id.
   * Product supplies the serial and STFTestType supplies the test name; for example, limit 10
   * appends "limit 10" to the query. The objects come from the private constructor, so they carry
   * no parameters, XML or description.
   */
  public static Iterator listByDate(Statement stmt, int limit)
    throws SQLException
  {
    // build and get list of the most recent STFResults
    StringBuffer buf = new StringBuffer();
    buf.append("select r.stf_result_id,tt.name,t.version,p.hardware_serial,");
    buf.append("r.date_tested,r.temp,r.passed,r.runnable from ");
    buf.append("STFResult r,Product p,STFTest t,STFTestType tt where");
    buf.append(" r.prod_id=p.prod_id and r.stf_test_id=t.stf_test_id");
    buf.append(" and t.stf_testtype_id=tt.stf_testtype_id");
    buf.append(" order by r.date_tested desc,r.stf_result_id desc limit ");
    buf.append(limit);

    final String cmd = buf.toString();
    ResultSet rset = stmt.executeQuery(cmd);
    if(rset == null) {
      throw new SQLException("No results found for " + cmd);
    }

    // A read failure is held until the result set is closed and then rethrown, so close runs on
    // both paths; errors from close itself are discarded.
    SQLException saveEx = null;
    ArrayList list = new ArrayList();
    try {
      while(rset.next()) {
        int id = rset.getInt(1);
        String name = rset.getString(2);
        String version = rset.getString(3);
        String boardId = rset.getString(4);
        Timestamp dateTested = rset.getTimestamp(5);
        double temp = rset.getDouble(6);
        boolean passed = rset.getBoolean(7);
        boolean runnable = rset.getBoolean(8);

        list.add(new STFResult(id, name, version, boardId, dateTested, temp,
                               passed, runnable));
      }
    } catch(SQLException sqle) {
      saveEx = sqle;
    }

    try {
      rset.close();
    } catch(SQLException ex) {
      // ignore exceptions on close
    }

    if(saveEx != null) {
      throw saveEx;
    }

    return list.iterator();
  }

  /**
   * Uses the current wall-clock time as the test date.
   */
  public void save(Statement stmt, Laboratory labObj, int techId, int mainId,
                   boolean isDOM, double temp)
    throws DOMProdTestException, SQLException
  {
    save(stmt, labObj, techId, mainId, isDOM,
         new Timestamp(System.currentTimeMillis()), temp);
  }

  /**
   * Throws DOMProdTestException before any database write if name, version, board id or parameters
   * are missing. It then resolves the product id from the board serial, as a main board when isDOM
   * is false and as a DOM otherwise, loads the test definition, and writes result, XML and
   * parameters in that order.
   */
  public void save(Statement stmt, Laboratory labObj, int techId, int mainId,
                   boolean isDOM, Timestamp dateTested, double temp)
    throws DOMProdTestException, SQLException
  {
    if(name == null) {
      throw new DOMProdTestException("Test name is not set");
    }
    if(version == null) {
      throw new DOMProdTestException("Test version is not set");
    }
    if(boardId == null) {
      throw new DOMProdTestException("Hardware serial number is not set");
    }
    if(map.size() == 0) {
      throw new DOMProdTestException("No test parameters were found");
    }

    // Both fields must be set before createResult, which reads them to build the insert.
    this.dateTested = dateTested;
    this.temp = temp;

    int productId;
    if(!isDOM) {
      productId = MainBoardProduct.getId(stmt, boardId);
    } else {
      productId = DOMProduct.getId(stmt, boardId);
    }

    STFTest testObj;
    try {
      // An IOException from loading the test definition is wrapped, so callers only deal with the
      // two declared exception types.
      testObj = new STFTest(stmt, name, version);
    } catch(IOException ioe) {
      throw new DOMProdTestException(ioe);
    }

    // id must be assigned here, before the XML and parameter inserts, because both write it as
    // their foreign key.
    id = createResult(stmt, labObj, productId, testObj.getId(stmt, labObj),
                      techId, mainId);
    createResultXML(stmt);
    createResultParameters(stmt, labObj, testObj);
  }

  /**
   * Writes a scalar as a single row with value_index 1, the same index the first element of an
   * array gets.
   */
  private final static void saveParameter(Statement stmt, int resultId,
                                          int paramId, String val)
    throws SQLException
  {
    final String cmd =
      "insert into STFResultParameter(stf_result_id,stf_param_id,value," +
      "value_index)values(" + resultId + "," + paramId + "," +
      DOMProdTestUtil.quoteString(val) + "," + 1 + ")";
    final int rowCount = stmt.executeUpdate(cmd);
    if(rowCount != 1) {
      throw new SQLException("Expected to insert 1 row, not " + rowCount);
    }
  }

  /**
   * Splits on whitespace and writes one row per token, with value_index counting from 1; "1.5 2 3"
   * yields indexes 1, 2 and 3. A blank value writes no rows at all.
   */
  private final static void saveParameterArray(Statement stmt, int resultId,
                                               int paramId, String val)
    throws SQLException
  {
    StringTokenizer tokenizer = new StringTokenizer(val);
    int idx;
    for (idx = 1; tokenizer.hasMoreTokens(); idx++) {
      final String cmd =
        "insert into STFResultParameter(stf_result_id,stf_param_id,value," +
        "value_index)values(" + resultId + "," + paramId + "," +
        DOMProdTestUtil.quoteString(tokenizer.nextToken()) + "," + idx + ")";

      final int rowCount = stmt.executeUpdate(cmd);
      if (rowCount != 1) {
        throw new SQLException("Expected to insert 1 row, not " + rowCount);
      }
    }
  }

  public void setBoardId(String val) {
    boardId = val;
  }

  public void setDescription(String val) {
    description = val;
  }

  public void setPassed(boolean val) {
    passed = val;
  }

  public void setRunnable(boolean val) {
    runnable = val;
  }

  public void setVersion(String val) {
    version = val;
  }

  /**
   * Produces a compact form such as "#42: name 1.2@serial(pass): 5 params". Unset name, version
   * and serial get placeholders, and "no" appears when the map is null.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append('#');
    buf.append(id);
    buf.append(':');
    buf.append(' ');
    buf.append(name == null ? "anonymous" : name);
    buf.append(' ');
    buf.append(version == null ? "?.?" : version);
    buf.append('@');
    buf.append(boardId == null ? "NoSerial#" : boardId);
    buf.append(runnable ? (passed ? "(pass)" : "[FAIL]") : "[!RUN]");
    buf.append(':');
    buf.append(' ');
    buf.append(map == null ? "no" : Integer.toString(map.size()));
    buf.append(" params");
    return buf.toString();
  }
}
