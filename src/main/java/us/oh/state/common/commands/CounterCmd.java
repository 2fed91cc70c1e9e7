/*
 * Keeps per-page hit counts in a properties file and returns the incremented count for the current
 * page. setCounterFileName loads the file once. cmdProc reads the PageName global, bumps that
 * page's entry while holding a lock on the shared Properties object, then rewrites the whole file.
 */
package us.oh.state.common.commands;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

public class CounterCmd implements Command {
	private static Properties counters = null;
	private static String counterFileName = null;
	
	public static void setCounterFileName(String fileName) {
		// Only the first call takes effect, and the name is stored before loading, so a later call
		// is ignored even if this one failed.
		if (counterFileName != null) {
			return;
		}
		counterFileName = fileName;
		System.err.println("Counter file: '" + fileName + "'");
		FileInputStream cntFile = null;
		try {
			cntFile = new FileInputStream(fileName);
			counters = new Properties();
			counters.load(cntFile);
			cntFile.close();
		} catch(IOException x) {
			try { if (cntFile != null) cntFile.close(); } catch(IOException y) {}
			// Counter file doesn't exist yet, create it so readers & writers are available
			try {
				FileOutputStream newCntFile = new FileOutputStream(fileName);
				newCntFile.close();
			} catch(IOException y) {
				System.err.println("trying to create: ".concat(y.toString()));
				return;
			}
			try {
				cntFile = new FileInputStream(fileName);
				cntFile.close();
			} catch(IOException z) {
				System.err.println("trying to reread: ".concat(z.toString()));
				return;
			}
			counters = new Properties();
		}
	}
	
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        if (argv.length != 1) { 
            throw new TclNumArgsException(interp, 1, argv, null);
        }
        if (counters == null) {
        	throw new TclException(interp, "No counter file configured");
        }
        
        String name = interp.getVar(Constants.PAGENAME,TCL.GLOBAL_ONLY).toString();
        int newCount = 0;
        
        synchronized(counters) {
        try {
        	// A page with no entry starts at "0", so its first hit returns 1. A stored value that
        	// isn't an integer becomes a Tcl error.
        	newCount = Integer.parseInt(counters.getProperty(name, "0")) + 1;
        	counters.put(name, Integer.toString(newCount));
        } catch(NumberFormatException x) {
        	throw new TclException(interp, x.toString());
        }
        }
        
        try {
        	synchronized(counters) {
        	// The entire table is written out on every call, not just the changed entry.
        	FileOutputStream cntFile = new FileOutputStream(counterFileName);
        	counters.save(cntFile, "Page Counters");
        	cntFile.close();
        	}
        } catch(IOException x) {
        	throw new TclException(interp, x.toString());
        }
        
		interp.setResult(newCount);
	}
}
