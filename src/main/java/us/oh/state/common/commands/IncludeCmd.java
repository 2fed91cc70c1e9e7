/*
 * Evaluates another template file in place through the configured evaluator command, and refuses
 * to include a file that is already being included further up the call chain. Each instance reads
 * IncludeDir and Evaluator from the globals on its first call and keeps them afterwards. The
 * template cache is static and shared by all instances.
 */
package us.oh.state.common.commands;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

import us.oh.state.common.utility.TemplateCache;

public class IncludeCmd implements Command {
	private static TemplateCache templates = null;
	private String includeDir = null;
	private String evaluateCmd = null;
	/**
	 * Names of the files currently being included, innermost on top, compared without regard to
	 * case.
	 */
	private Stack recursionCheck = null;
	
	public static void setTemplateCache(TemplateCache tmplts) {
		templates = tmplts;
	}

    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length != 2) { 
            throw new TclNumArgsException(interp, 1, argv, "filename");
        }
	
	if (includeDir == null) {
		includeDir = interp.getVar(Constants.INCLUDEDIR, TCL.GLOBAL_ONLY).toString();
	}
	if (evaluateCmd == null) {
		evaluateCmd = interp.getVar(Constants.EVALUATOR, TCL.GLOBAL_ONLY).toString();
	}
	if (recursionCheck == null) {
		recursionCheck = new Stack();
	}
	
	// Use a private TemplateCache if none was set through Constants.init.
	if (templates == null) {
		templates = new TemplateCache();
	}
	
        String fileName = argv[1].toString();
        
        // Verify that the filename isn't already included elsewhere in the calling stack
       	Enumeration names = recursionCheck.elements();
       	while(names.hasMoreElements()) {
       		String nested = (String)names.nextElement();
       		if (fileName.equalsIgnoreCase(nested)) {
       			StringBuffer stackText = new StringBuffer();
       			try {
	       			// Popping until empty builds the chain innermost first. For example, stack [a,
	       			// b] plus a repeated include of a gives "b<-a<-" followed by the page name, or
	       			// "*" if PageName is unset.
	       			while(true) {
	       				stackText.append((String)recursionCheck.pop());
	       				stackText.append("<-");
	       			}
	       		} catch(EmptyStackException x) {
	       			recursionCheck.clear();
	       			String page = null;
       				try {
       					page = interp.getVar(Constants.PAGENAME,TCL.GLOBAL_ONLY).toString();
       				} catch(TclException y) {
       					page = "*";
       				}
	       			throw new TclException(interp, fileName + " cannot be nested (" + stackText.toString() + page + ")");
	       		}
       		}
	}

	recursionCheck.push(fileName);
	try {
		// The directory is prefixed with no separator added, so IncludeDir needs its own trailing
		// separator, e.g. "inc/" plus "menu.tpl".
		String content = templates.getContent(includeDir + fileName);
		if (content == null) {
			throw new TclException(interp, "can't read " + fileName);
		}
        // The content is passed as one braced word, so the evaluator, not this call, performs the
        // substitutions inside it.
        interp.eval(evaluateCmd + " {" + content + "}");
	} finally {
		// the stack may already have been cleared by a nested-include error
		if (!recursionCheck.isEmpty()) {
			recursionCheck.pop();
		}
	}
    }
}
