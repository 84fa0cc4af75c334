/*
 * Holds one STF test definition (name, version, description, dependency names and STFParameter
 * list) and moves it to and from the STFTest, STFTestType, STFTestParameter, STFParameter and
 * STFTestDependency tables through a Statement supplied by the caller. The loading constructor
 * finds the test row by type name and version, then fills the parameter list from the link table.
 * save resolves or creates the type and test rows through getId, then rewrites this test's
 * dependency and parameter link rows. delete removes links, parameters used by no other test, an
 * orphaned type and finally the test row, all under table locks. dump writes the definition as
 * XML.
 */
package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class STFTest
{
    /**
     * A value of -1 means the row is not yet known; getId, getTypeId, copy and update test for a
     * negative value before using or resolving it.
     */
    private int id                  = -1;
    private int typeId              = -1;
    private String name;
    private String version;
    private String description;
    /**
     * depList holds dependency names as Strings and paramList holds STFParameter objects; both are
     * raw lists, so readers cast each element.
     */
    private ArrayList depList       = new ArrayList();
    private ArrayList paramList     = new ArrayList();

    /**
     * Leaves both ids at -1 and name and version null, so setName and setVersion must be called
     * before getId or save, which throw when either is null.
     */
    public STFTest()
        throws DOMProdTestException, IOException
    {
    }

    /**
     * Used by list and copy; name stays null and no parameters or dependencies are loaded.
     */
    private STFTest(int id, int typeId, String version, String description)
    {
	this.id = id;
	this.typeId = typeId;
	this.version = version;
	this.description = description;
    }

    public STFTest(Statement stmt, String name, String version)
        throws DOMProdTestException, IOException, SQLException
    {
	if (name == null) {
	    throw new DOMProdTestException("Test name cannot be null");
	}
	if (version == null) {
	    throw new DOMProdTestException("Test version cannot be null");
	}

	this.name = name;
	this.version = version;

	// The name is matched against STFTestType.name and the version against STFTest.version, with
	// both joined on the type id.
	ResultSet rs =
	    stmt.executeQuery("select t.stf_test_id,t.stf_testtype_id," +
			      "t.description from STFTest t,STFTestType tt" +
			      " where tt.name=" +
			      DOMProdTestUtil.quoteString(name) +
			      " and tt.stf_testtype_id=t.stf_testtype_id" +
			      " and t.version=" +
			      DOMProdTestUtil.quoteString(version));

	// The error is held in otherex so that the result set is closed before rethrowing; a failure
	// from close is dropped so it cannot replace the original error.
	SQLException otherex = null;
	try {
	    if (!rs.next()) {
		throw new SQLException("Test " + name + " version " +
				       version + " not found");
	    }

	    id = rs.getInt(1);
	    typeId = rs.getInt(2);
	    description = rs.getString(3);

	    // Exactly one matching row is required; a second row is reported instead of taking the
	    // first.
	    if (rs.next()) {
		throw new SQLException("Found multiple matches for test " +
				       name + " version " + version);
	    }
	} catch (SQLException sqle) {
	    otherex = sqle;
	}

	try {
	    rs.close();
	} catch (SQLException ex) {
	    // ignore this
	}

	if (otherex != null) {
	    throw otherex;
	}

	// get parameters for this test
	loadParameters(stmt);
    }

    public void add(STFParameter param)
    {
	paramList.add(param);
    }

    public void add(String dep)
    {
	depList.add(dep);
    }

    /**
     * Inserts a new STFTest row under newTypeId with this test's version and description, passing
     * this test's id as the lower bound and Integer.MAX_VALUE as the upper bound of the id range,
     * plus true and printOnly. The returned object has no name, parameters or dependencies.
     */
    public STFTest copy(Statement stmt, int newTypeId, boolean printOnly)
	throws SQLException
    {
	if (id < 0) {
	    throw new SQLException("Test ID has not been set.");
	}

	String[] columns = new String[] { "stf_testtype_id", "version",
					  "description" };
	Object[] values = new Object[] { new Integer(newTypeId), version,
					 description };

	int newId =
	    DOMProdTestUtil.addId(stmt, "STFTest", "stf_test_id", columns,
				  values, id, Integer.MAX_VALUE, true,
				  printOnly);

	return new STFTest(newId, newTypeId, version, description);
    }

    /**
     * Inserts an STFTestType row for the name, with its id drawn from the laboratory's id range;
     * getId calls it only after the type lookup throws.
     */
    private static final int createTypeId(Statement stmt, Laboratory lab,
					  String name)
	throws SQLException
    {
	// name doesn't exist yet, so add it
	String[] columns = new String[] { "name" };
	Object[] values = new Object[] { name };

	return DOMProdTestUtil.addId(stmt, "STFTestType", "stf_testtype_id",
				     columns, values,
				     lab.getMinimumId(),
				     lab.getMaximumId());
    }

    /**
     * Delete this test from the database.
     *
     * @param stmt SQL statement object for this connection
     */
    public void delete(Statement stmt)
	throws SQLException
    {
	// All five tables are locked so that the link and type counts read by deleteTestParams and
	// deleteTestType still hold when the deletes run; the finally block unlocks them even if a
	// step throws.
	stmt.executeUpdate("lock tables STFTest write," +
			   "STFTestType write," +
			   "STFTestDependency write," +
			   "STFParameter write," +
			   "STFTestParameter write");

	try {
	    // The order matters: deleteTestParams finds single-use parameters by scanning
	    // STFTestParameter, so it must run before this test's links there are removed.
	    stmt.executeUpdate("delete from STFTestDependency" +
			       " where stf_test_id=" + id);

	    // delete parameters which won't be orphaned
	    deleteTestParams(stmt);

	    // delete links between parameters and this test
	    stmt.executeUpdate("delete from STFTestParameter" +
			       " where stf_test_id=" + id);

	    // delete test type if it will be orphaned
	    deleteTestType(stmt);

	    // deleteTestType runs before this delete because it counts the STFTest rows of the type,
	    // and a count of 1 means this row is the last user.
	    int numRows =
		stmt.executeUpdate("delete from STFTest where stf_test_id=" +
				   id);
	    if (numRows != 1) {
		throw new SQLException("Expected to delete 1 row, not " +
				       numRows);
	    }

	} finally {
	    stmt.executeUpdate("unlock tables");
	}
    }

    /**
     * Delete parameters for this test which don't appear for any other test.
     *
     * @param stmt SQL statement object for this connection
     */
    private void deleteTestParams(Statement stmt)
	throws SQLException
    {
	// Ordering by parameter then test puts all links of one parameter on consecutive rows, so a
	// single pass can tell whether every link of a parameter belongs to this test.
	ResultSet rs =
	    stmt.executeQuery("select stf_param_id,stf_test_id" +
			      " from STFTestParameter" +
			      " order by stf_param_id,stf_test_id");

	ArrayList toBeDeleted = new ArrayList();

	int lastParamId = -1;
	boolean matchesSingle = false;

	SQLException otherex = null;

	boolean moreRows = true;
	while (moreRows) {
	    try {
		moreRows = rs.next();
		if (!moreRows) {
		    continue;
		}

		int paramId = rs.getInt(1);
		int testId = rs.getInt(2);

		// matchesSingle stays true only while every row of the current parameter has this test's
		// id. With id 7 and rows (3,7),(4,7),(4,9),(6,7), parameter 3 is queued when 4 starts, 4
		// is dropped after (4,9), and 6 is queued after the loop.
		if (paramId == lastParamId) {
		    matchesSingle &= (testId == id);
		} else {
		    // The lastParamId check skips the flush on the very first row, when no group has been
		    // read yet.
		    if (lastParamId >= 0 && matchesSingle) {
			toBeDeleted.add(new Integer(lastParamId));
		    }
		    lastParamId = paramId;
		    matchesSingle = (testId == id);
		}
	    } catch (SQLException sqle) {
		otherex = sqle;
		break;
	    }
	}

	try {
	    rs.close();
	} catch (SQLException sqle) {
	    // ignore this
	}

	if (otherex != null) {
	    throw otherex;
	}

	// The last group never meets a new parameter id inside the loop, so it is flushed here.
	if (lastParamId >= 0 && matchesSingle) {
	    toBeDeleted.add(new Integer(lastParamId));
	}

	// without a WHERE clause every parameter would be deleted
	if (!toBeDeleted.isEmpty()) {
	    // The ids are joined with OR, so ids 3 and 6 give "delete from STFParameter WHERE
	    // stf_param_id=3 OR stf_param_id=6".
	    StringBuffer buf =
		new StringBuffer("delete from STFParameter");

	    boolean first = true;
	    Iterator iter = toBeDeleted.iterator();
	    while (iter.hasNext()) {
		if (!first) {
		    buf.append(" OR stf_param_id=");
		} else {
		    buf.append(" WHERE stf_param_id=");
		    first = false;
		}
		buf.append(iter.next());
	    }

	    stmt.executeUpdate(buf.toString());
	}
    }

    /**
     * Delete test type if it doesn't appear for any other test.
     *
     * @param stmt SQL statement object for this connection
     */
    private void deleteTestType(Statement stmt)
	throws SQLException
    {
	// A test built by the public no-arg constructor may not know its type yet, so the type is
	// looked up by name, which throws if it is missing.
	if (typeId < 0) {
	    typeId = getTypeId(stmt);
	}

	// With group by, a type used by no STFTest row yields no row at all, which is reported below
	// as an error rather than as a count of zero.
	ResultSet rs =
	    stmt.executeQuery("select count(stf_testtype_id)" +
			      " from STFTest" +
			      " where stf_testtype_id=" + typeId +
			      " group by stf_testtype_id");

	SQLException otherex = null;
	int numTests = 0;
	try {
	    if (!rs.next()) {
		throw new SQLException("Test " + name + " version " +
				       version + " type count not found");
	    }

	    numTests = rs.getInt(1);
	} catch (SQLException sqle) {
	    otherex = sqle;
	    numTests = 0;
	}

	try {
	    rs.close();
	} catch (SQLException sqle) {
	    // ignore this
	}

	if (otherex != null) {
	    throw otherex;
	}

	// A count of 1 means only this test uses the type, so the type row is removed; the test row
	// itself is deleted afterwards by delete.
	if (numTests == 1) {
	    stmt.executeUpdate("delete from STFTestType" +
			       " where stf_testtype_id=" + typeId);
	}
    }

    public void dump(PrintStream out)
    {
	// The namespace is fixed, and the schema location pairs it with a file path ending in the test
	// name plus ".xsd". Name and description are written as they are, so a null description prints
	// as "null".
	final String namespace =
	    "http://stf.example/icecube/daq/stf";
	final String schemaLocation =
	    "http://stf.example/icecube/daq/stf" +
	    " file:/Volumes/IceCube/WorkSpaces/junk/stf/private/" +
	    "stf-apps/" + name + ".xsd";

	out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	out.println("<stf:test xmlns:stf=\"" + namespace + "\"");
	out.println("          xmlns:xsi=" +
		    "\"http://www.w3.org/2001/XMLSchema-instance\"");
	out.println("          xmlns:schemaLocation=\"" +
		    schemaLocation + "\"");
	out.println(">");
	out.println("    <name>" + name + "</name>");
	out.println("    <description>" + description + "</description>");
	out.println("    " + getVersionXML());

	Iterator iter = paramList.iterator();
	while (iter.hasNext()) {
	    STFParameter param = (STFParameter) iter.next();
	    // Each parameter writes its own XML through STFParameter.dump, with the two indent strings
	    // passed in.
	    param.dump(out, "    ", "    ");
	}

	out.println("</stf:test>");
    }

    /**
     * Finds or inserts an STFDependency row by name, with any new id drawn from the laboratory's
     * id range.
     */
    private int getDependencyId(Statement stmt, Laboratory lab, String name)
	throws SQLException
    {
	return
	    DOMProdTestUtil.getOrAddId(stmt, "STFDependency", "stf_dep_id",
				       new String[] { "name" },
				       new Object[] { name },
				       lab.getMinimumId(),
				       lab.getMaximumId());
    }

    public String getDescription()
    {
	return description;
    }

    /**
     * A cached id is returned at once. Otherwise the type is resolved, then the test is looked up
     * by type and version, and a negative result from that lookup leads to an insert. The
     * description column is only included when a description is set.
     */
    public int getId(Statement stmt, Laboratory lab)
	throws DOMProdTestException, SQLException
    {
	if (id >= 0) {
	    return id;
	}

	if (name == null) {
	    throw new DOMProdTestException("Test name is not set");
	}
	if (version == null) {
	    throw new DOMProdTestException("Test version is not set");
	}

	try {
	    typeId = getTypeId(stmt);
	} catch (SQLException sqle) {
	    // Any SQLException from the lookup, not just a missing type, leads to creating a new type
	    // row.
	    typeId = createTypeId(stmt, lab, name);
	}

	id =
	    DOMProdTestUtil.getId(stmt, "select stf_test_id from STFTest" +
				  " where stf_testtype_id=" + typeId +
				  " and version=" +
				  DOMProdTestUtil.quoteString(version));
	if (id < 0) {
	    String[] columns;
	    Object[] values;

	    if (description == null) {
		columns = new String[] { "stf_testtype_id", "version" };
		values = new Object[] { new Integer(typeId), version };
	    } else {
		columns = new String[] { "stf_testtype_id", "version",
					 "description" };
		values = new Object[] { new Integer(typeId), version,
					description };
	    }

	    id = DOMProdTestUtil.addId(stmt, "STFTest", "stf_test_id",
				       columns, values,
				       lab.getMinimumId(),
				       lab.getMaximumId());
	}

	return id;
    }

    public int getId()
    {
	return id;
    }

    public String getName()
    {
	return name;
    }

    /**
     * Linear scan that returns the first parameter whose name equals the given one, or null when
     * none matches.
     */
    public STFParameter getParameter(String name)
	throws DOMProdTestException
    {
	if (name == null) {
	    throw new DOMProdTestException("Parameters cannot have a" +
					   " null name");
	}

	Iterator iter = paramList.iterator();
	while (iter.hasNext()) {
	    STFParameter p = (STFParameter) iter.next();
	    if (name.equals(p.getName())) {
		return p;
	    }
	}

	return null;
    }

    /**
     * Caches the result in typeId, so later calls and deleteTestType skip the query.
     */
    private int getTypeId(Statement stmt)
	throws SQLException
    {
	if (typeId >= 0) {
	    return typeId;
	}

	ResultSet rs =
	    stmt.executeQuery("select stf_testtype_id from STFTestType" +
			      " where name=" +
			      DOMProdTestUtil.quoteString(name));

	SQLException otherex = null;
	try {
	    if (!rs.next()) {
		throw new SQLException("Couldn't find STFTest type " +
				       name);
	    }

	    typeId = rs.getInt(1);
	} catch (SQLException sqle) {
	    otherex = sqle;
	}

	try {
	    rs.close();
	} catch (SQLException sqle) {
	    // ignore this
	}

	if (otherex != null) {
	    throw otherex;
	}

	return typeId;
    }

    public int getTypeId()
    {
	return typeId;
    }

    public String getVersion()
    {
	return version;
    }

    /**
     * The version must contain a dot and is split at the first one: "2.13" gives major "2" and
     * minor "13", and "1.2.3" gives major "1" and minor "2.3". A null version gives empty
     * attributes.
     */
    private String getVersionXML()
    {
	String major = "";
	String minor = "";

	if (version != null) {
	    int dotIdx = version.indexOf('.');

	    major = version.substring(0, dotIdx);
	    minor = version.substring(dotIdx + 1);
	}

	return "<version major=\"" + major + "\" minor=\"" + minor + "\"/>";
    }

    /**
     * Reads every test row, ordered by type id then version, into objects built by the private
     * constructor, so names and parameters are not filled in.
     */
    public final static STFTest[] list(Statement stmt)
	throws SQLException
    {
	ResultSet rs =
	    stmt.executeQuery("select stf_test_id,stf_testtype_id,version," +
			      "description from STFTest" +
			      " order by stf_testtype_id,version");

	ArrayList list = new ArrayList();

	while (rs.next()) {
	    int id = rs.getInt(1);
	    int typeId = rs.getInt(2);
	    String version = rs.getString(3);
	    String description = rs.getString(4);

	    list.add(new STFTest(id, typeId, version, description));
	}

	try {
	    rs.close();
	} catch (SQLException sqle) {
	    // ignore this
	}

	STFTest[] tests = new STFTest[list.size()];
	list.toArray(tests);
	return tests;
    }

    public Iterator listFPGADependencies()
    {
	return depList.iterator();
    }

    public Iterator listParameters()
    {
	return paramList.iterator();
    }

    /**
     * Appends one STFParameter per link row of this test, in parameter id order, without clearing
     * paramList first; the loading constructor calls it once.
     */
    private void loadParameters(Statement stmt)
        throws DOMProdTestException, IOException, SQLException
    {
	ResultSet rs =
	    stmt.executeQuery("select p.stf_param_id,p.name,p.description," +
			      "p.stf_paramtype_id,p.is_output," +
			      "p.default_value,p.min_value,p.max_value" +
			      " from STFTestParameter tp,STFParameter p" +
			      " where tp.stf_test_id=" + id +
			      " and tp.stf_param_id=p.stf_param_id" +
			      " order by p.stf_param_id");

	SQLException otherex = null;

	try {
	    while (rs.next()) {
		int paramId = rs.getInt(1);
		String name = rs.getString(2);
		String description = rs.getString(3);
		int typeId = rs.getInt(4);
		boolean isOutput = rs.getBoolean(5);
		String defValue = rs.getString(6);
		String minValue = rs.getString(7);
		String maxValue = rs.getString(8);

		add(new STFParameter(paramId, name, description, typeId,
				     isOutput, defValue, minValue, maxValue));
	    }
	} catch (SQLException sqle) {
	    otherex = sqle;
	}

	try {
	    rs.close();
	} catch (SQLException sqle) {
	    // ignore this
	}

	if (otherex != null) {
	    throw otherex;
	}
    }

    /**
     * getId must come first because both save steps write the test id into link rows.
     */
    public void save(Statement stmt, Laboratory lab)
	throws DOMProdTestException, SQLException
    {
	// make sure test exists and update test ID
	getId(stmt, lab);

	// save dependencies and parameters
	saveDeps(stmt, lab);
	saveParams(stmt, lab);
    }

    /**
     * All existing dependency links of the test are removed and one link is inserted for each name
     * in depList; the STFDependency rows themselves are kept.
     */
    private void saveDeps(Statement stmt, Laboratory lab)
	throws SQLException
    {
	// out with the old and in with the new
	stmt.executeUpdate("delete from STFTestDependency" +
			   " where stf_test_id=" + id);

	Iterator iter = depList.iterator();
	while (iter.hasNext()) {
	    String depName = (String) iter.next();

	    int depId = getDependencyId(stmt, lab, depName);

	    int rows =
		stmt.executeUpdate("insert into STFTestDependency" +
				   "(stf_test_id,stf_dep_id)values(" +
				   id + "," +
				   depId + ")");
	    if (rows != 1) {
		throw new SQLException("Expected to insert 1 row, not " +
				       rows);
	    }
	}
    }

    /**
     * Works like saveDeps, but each parameter's id is resolved or created through
     * STFParameter.getId before its link is inserted.
     */
    private void saveParams(Statement stmt, Laboratory lab)
	throws DOMProdTestException, SQLException
    {
	// out with the old and in with the new
	stmt.executeUpdate("delete from STFTestParameter" +
			   " where stf_test_id=" + id);

	Iterator iter = paramList.iterator();
	while (iter.hasNext()) {
	    STFParameter param = (STFParameter) iter.next();

	    int paramId = param.getId(stmt, lab);

	    int rows =
		stmt.executeUpdate("insert into STFTestParameter" +
				   "(stf_test_id,stf_param_id)values(" +
				   id + "," +
				   paramId + ")");
	    if (rows != 1) {
		throw new SQLException("Expected to insert 1 row, not " +
				       rows);
	    }
	}
    }

    public void setDescription(String description)
    {
	this.description = description;
    }

    public void setName(String name)
    {
	this.name = name;
    }

    public void setVersion(String version)
    {
	this.version = version;
    }

    /**
     * With printOnly the SQL is only printed to standard error, yet the in-memory description is
     * still replaced in both cases.
     */
    public void update(Statement stmt, String description, boolean printOnly)
	throws SQLException
    {
	if (id < 0) {
	    throw new SQLException("Test ID has not been set.");
	}

	String sql =
	    "update STFTest set description=" +
	    DOMProdTestUtil.quoteString(description) +
	    " where stf_test_id=" + id;

	if (printOnly) {
	    System.err.println("SQL: " + sql);
	} else {
	    int rows = stmt.executeUpdate(sql);
	    if (rows != 1) {
		throw new SQLException("Expected to insert 1 row, not " +
				       rows);
	    }
	}

	this.description = description;
    }

    /**
     * Gives name and version joined by "#"; objects from list or copy have no name, so they show
     * "null#version".
     */
    public String toString()
    {
	return name + "#" + version;
    }
}
