package us.oh.state.dot.OHPS.commands;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

//      ----------------------------------
//      Create HTML table rows of accounts
//      ----------------------------------

public class Table23 implements Command
  {
    /**
     * Builds one HTML row per account: company highlighted, then account id, city and state. Any
     * argument, e.g. "where state='OH'", is appended after the query text.
     */
    public void cmdProc(Interp interp, TclObject[] argv)
     throws TclException
      {
        // optional clause appended to the query
        String loctype = "";
        // Without an argument, every account row is returned.
        if (argv.length > 1)  loctype = argv[1].toString();

        StringBuffer sb = new StringBuffer();
        Connection con = null;
        try
          {
            //-------------------------------
            // load the JDBC-to-Postgres driver
            //-------------------------------
            Class.forName("org.postgresql.Driver");

            //--------------------------------------
            // create a JDBC connection to PostgreSQL, as the configured JDBC user
            //--------------------------------------
            con = DriverManager.getConnection("jdbc:postgresql:hp",
                                              interp.getVar("JDBC", "UserName", TCL.GLOBAL_ONLY).toString(),
                                              interp.getVar("JDBC", "Password", TCL.GLOBAL_ONLY).toString());

            //-------------------
            // run the SQL query
            //-------------------
            Statement stmt = con.createStatement();
            ResultSet rs   = stmt.executeQuery(
              "select acct_id, company, city, state from hp_account "
              + loctype);

            while (rs.next())
              {
                sb.append( "<tr><td bgcolor=yellow>" );
                sb.append( html(rs.getString(2)) );
                sb.append( "<td>" );
                sb.append( rs.getString(1) );
                sb.append( "<td>" );
                sb.append( html(rs.getString(3)) );
                sb.append( "<td>" );
                sb.append( html(rs.getString(4)) );
              }

            rs.close();
            stmt.close();
            con.close();
          }
        catch (Exception ex)
          {
            // Any failure, including a missing driver, becomes a Tcl error carrying the exception
            // text.
            throw new TclException(interp, ex.toString());
          }
        finally
          {
            // closing the connection closes its statement and result set too
            try { if (con != null)  con.close(); }
            catch (Exception ex) {}
          }

        // The result is an empty string when no accounts match.
        interp.setResult(TclString.newInstance(sb.toString()));
      }

    // a field's text, with the characters that HTML gives a meaning to escaped
    private static String html(String text)
      {
        // A null field is then appended as the text "null".
        if (text == null)  return null;
        // & is replaced first so the later entities are not escaped again, e.g. "<" becomes
        // "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
      }
}
