/*
 * Passes configuration to the page commands: the counter file name from the CounterFile global
 * goes to CounterCmd, and the shared template cache goes to IncludeCmd. It reads both globals
 * first, and a missing one is logged and ends setup early.
 */
package us.oh.state.common.commands;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;

import us.oh.state.common.utility.TemplateCache;

public final class Constants {
	public static final String EVALUATOR = "Evaluator";
	public static final String PAGENAME = "PageName";
	public static final String COUNTERFILE = "CounterFile";
	public static final String INCLUDEDIR = "IncludeDir";
	
	public static void init(Interp interp, TemplateCache templates) {
		String counterFileName = null;
		try {
			counterFileName = interp.getVar(COUNTERFILE, TCL.GLOBAL_ONLY).toString();
		} catch(TclException x) {
			System.err.println(COUNTERFILE.concat(" is not set in configuration"));
			// Returning here leaves IncludeCmd without the shared cache, so it builds a private
			// one on first use.
			return;
		}
		CounterCmd.setCounterFileName(counterFileName);
		String includeDir = null;
		try {
			includeDir = interp.getVar(INCLUDEDIR, TCL.GLOBAL_ONLY).toString();
		} catch(TclException x) {
			System.err.println(INCLUDEDIR.concat(" is not set in configuration"));
			return;
		}
		IncludeCmd.setTemplateCache(templates);
	}
}
