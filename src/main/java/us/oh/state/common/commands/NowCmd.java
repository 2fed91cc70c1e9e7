/*
 * Returns the current time through Tcl's clock command. Arguments become a format string, e.g. now
 * %H %M runs clock format [clock seconds] -format { %H %M}, and with no arguments the default
 * format is used.
 */
package us.oh.state.common.commands;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class NowCmd implements Command
{
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
	StringBuffer sb = null;
	for(int i = 1; i < argv.length; ++i) {
	    if (sb == null) {
		sb = new StringBuffer(" -format {");
	    }
	    sb.append(' ');
	    sb.append(argv[i]);
	}
	String format = null;
	if (sb != null) {
	    sb.append("}");
	    format = sb.toString();
	} else {
	    format = "";
	}
	interp.eval("clock format [clock seconds]".concat(format));
    }
}
