package us.oh.state.dot.OHPS.commands;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

//      ------------------------------
//      Select a subset of column data
//      ------------------------------

public class SelectCmd implements Command
  {
    /**
     * Runs "select" followed by the remaining arguments, so at least three are needed. The column
     * names go to JDBC(ColumnNames), the over-limit flag to JDBC(ExceedFlag), and the rows become
     * the result.
     */
    public void cmdProc(Interp interp, TclObject[] argv)
     throws TclException
      {
        // check for correct number of arguments
        if (argv.length < 4)
            throw new TclNumArgsException(interp, 1, argv,
                                          " columns from tables ?where?");

        // get database info from Tcl interpreter
        String driver = interp.getVar("JDBC", "DriverName", TCL.GLOBAL_ONLY).toString();
        String connect = interp.getVar("JDBC", "Connect", TCL.GLOBAL_ONLY).toString();
        String user = interp.getVar("JDBC", "UserName", TCL.GLOBAL_ONLY).toString();
        String password = interp.getVar("JDBC", "Password", TCL.GLOBAL_ONLY).toString();

        // get maximum number of rows to return
        int limit = 200;
        // If JDBC(Limit) is unset or not an integer, the limit stays at 200.
        try { limit = Integer.parseInt(interp.getVar("JDBC", "Limit", TCL.GLOBAL_ONLY).toString()); }
        catch (Exception e) {}

        // build the SQL query
        StringBuffer query = new StringBuffer("select");

        // append the command arguments
        for (int i = 1;  i < argv.length;  i++)
          {
            // Arguments are joined verbatim with single spaces, e.g. "a, b" "from t" gives "select
            // a, b from t".
            query.append(' ');
            query.append(argv[i]);
          }

        StringBuffer cols = new StringBuffer();  // column names
        StringBuffer rows = new StringBuffer();  // row data
        int rowCount = 0;
        Connection con = null;
        try
          {
            //---------------------
            // load the JDBC driver
            //---------------------
            Class.forName(driver);

            //--------------------------
            // create a JDBC connection
            //--------------------------
            con = DriverManager.getConnection(connect, user, password);

            //-------------------
            // run the SQL query
            //-------------------
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query.toString());

            //-----------------------------------------------
            // build Tcl lists for column names and row data
            //-----------------------------------------------
            ResultSetMetaData rmd = rs.getMetaData();
            int numCols = rmd.getColumnCount();

            // column names
            for (int i=1;  i<=numCols;  i++)
              {
                // Names are space-separated, with a trailing space after the last one.
                cols.append(rmd.getColumnName(i));
                cols.append(' ');
              }

            // With more rows than the limit, rowCount stops at limit+1 (201 by default), which the
            // flag check below relies on.
            while (rs.next())
              {
                // handle limit on maximum number of rows
                if (++rowCount > limit)  break;

                // this is the start of a row
                rows.append('{');
 
                int i = 0;
                // i runs 1..numCols inside the body, matching JDBC's 1-based column indexes.
                while (i++ < numCols)
                  {
                    // Each value is brace-wrapped so embedded spaces keep it as one list element.
                    rows.append('{');
                    // A SQL NULL is appended as the text "null".
                    rows.append(rs.getString(i));
                    rows.append("} ");
                  }
                rows.append("} ");
              }

            rs.close();
            stmt.close();
            con.close();
          }
        catch (SQLException ex)
          {
            // The message carries the full query text, so the failing statement is shown with the
            // error.
            throw new TclException(interp, ex.toString() + " executing " + query.toString());
          }
        catch (ClassNotFoundException ex)
          {
            throw new TclException(interp, ex.toString() + " trying to load " + driver);
          }
        finally
          {
            // closing the connection closes its statement and result set too
            try { if (con != null)  con.close(); }
            catch (SQLException ex) {}
          }

        // return colname list
        interp.setVar("JDBC", "ColumnNames", TclString.newInstance(cols.toString()), TCL.GLOBAL_ONLY);

        // return "exceed limit" flag
        if (rowCount <= limit)  limit = 0;
        // Holds the limit (e.g. 200) when rows were cut off, otherwise 0.
        interp.setVar("JDBC", "ExceedFlag", TclInteger.newInstance(limit), TCL.GLOBAL_ONLY);

        // return row list
        interp.setResult(rows.toString());
      }
}
