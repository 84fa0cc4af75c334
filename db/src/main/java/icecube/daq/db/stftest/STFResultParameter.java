/*
 * Gives a read-only view of the parameters stored for one result, rebuilt from STFResultParameter
 * rows joined with their STFParameter definitions. Scalar parameters hold one value, while array
 * parameters (type 6) gather their elements in a list. list relies on the query's ordering to
 * deliver all rows of one parameter together and in index order, and folds those rows into a
 * single object.
 */
package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public final class STFResultParameter {
  private String name;
  private int type;
  private boolean isOutput;
  private String value;
  private ArrayList valueList;

  /**
   * Picks scalar or array storage from type once, with the first value seeding the list for
   * arrays; after that, getValue and getValues each refuse the wrong shape.
   */
  private STFResultParameter(String name, int type, boolean isOutput,
                             String value)
  {
    this.name = name;
    this.type = type;
    this.isOutput = isOutput;

    if (!isArray(type)) {
      this.value = value;
      this.valueList = null;
    } else {
      this.value = null;
      this.valueList = new ArrayList();
      this.valueList.add(value);
    }
  }

  /**
   * Called only by list to append later elements of an array; a scalar has no list, so the call
   * throws.
   */
  private void addValue(String value) throws DOMProdTestException {
    if (valueList == null) {
      throw new DOMProdTestException("Cannot add value to non-array");
    } else {
      valueList.add(value);
    }
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public String getValue() throws DOMProdTestException {
    if(isArray()) {
      throw new DOMProdTestException("Cannot get a single value from" +
                                     " an array");
    }

    return value;
  }

  public Iterator getValues() throws DOMProdTestException {
    if(!isArray()) {
      throw new DOMProdTestException("Cannot get list of values from" +
                                     " a scalar");
    }

    return valueList.iterator();
  }

  public boolean isArray() {
    return isArray(type);
  }

  // type 6 is the array parameter type
  private static boolean isArray(int type) {
    return (type == 6);
  }

  public boolean isOutput() {
    return isOutput;
  }

  /**
   * Each new name starts a new object, and later rows with the same array name are appended to it;
   * rows named a, b, b become two objects, with b holding two values. param is cleared after a
   * scalar, so a repeated scalar name produces a separate object instead of reaching addValue.
   */
  public static Iterator list(Statement stmt, int resultId)
    throws DOMProdTestException, SQLException
  {
    final String cmd =
      "select p.name,p.stf_paramtype_id,p.is_output,rp.value from" +
      " STFResultParameter rp,STFParameter p where rp.stf_result_id=" +
      resultId + " and rp.stf_param_id=p.stf_param_id" +
      " order by rp.stf_result_id,rp.stf_param_id,rp.value_index";
    ResultSet rset = stmt.executeQuery(cmd);
    if(rset == null) {
      throw new SQLException("No results found for " + cmd);
    }

    // A read failure is kept until the result set is closed, then rethrown.
    SQLException saveEx = null;
    STFResultParameter param = null;
    ArrayList list = new ArrayList();
    try {
      while(rset.next()) {
        String name = rset.getString(1);
        int type = rset.getInt(2);
        boolean isOutput = rset.getBoolean(3);
        String value = rset.getString(4);

        if (param == null || !param.name.equals(name)) {
          param = new STFResultParameter(name, type, isOutput, value);
          list.add(param);

          if (!isArray(type)) {
            param = null; // no need for this since it can't be modified
          }
        } else {
          // this must be an array parameter, add it to the list
          param.addValue(value);
        }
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
}
