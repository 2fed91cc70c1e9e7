/*
 * Serves template files over HTTP by evaluating each one in a Tcl interpreter kept in the user's
 * session. The first request of a session builds the interpreter, registers commands and variables
 * from the file named by the servlet's config init parameter, and loads the evaluator command.
 * Later requests reuse that interpreter. Each request copies its parameters into global Tcl
 * variables, resolves the requested file, sets PageName and writes the evaluator's result as the
 * response. The template cache and the evaluator name are servlet fields shared by all sessions.
 */
package us.oh.state.common.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import tcl.lang.Extension;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclString;

import us.oh.state.common.commands.Constants;

public class TemplateProcessor extends HttpServlet {
	private static final String INTERPRETER = "JaclInterpreter";
	
	TemplateCache templates = null;
	String cfgFile = null;
	/**
	 * Set from the config file's evaluator key during registration, otherwise weld, and shared by
	 * every session.
	 */
	String evaluateCmd = null;
	
	public void init(ServletConfig cfg) throws ServletException {
		this.cfgFile = cfg.getInitParameter("config");
		System.err.println("Will register commands from ".concat(String.valueOf(cfgFile)));
		this.templates = new TemplateCache();
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
	    dispatch(req, res);
	}
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
	    dispatch(req, res);
	}
	
	private void dispatch(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		res.setContentType("text/html");
		
		if (req.getParameter("invalidate_session") != null) {
			System.err.println("Session invalidated");
			// The getSession call that follows then creates a new session, so the user gets a
			// fresh interpreter.
			req.getSession(true).invalidate();
		}
		HttpSession session = req.getSession(true);
		Interp interp = null;
		if (session.isNew()) {
			interp = new Interp();
	        // Without unknown, a name that isn't a command raises an error instead of going
	        // through Tcl's unknown handler.
	        interp.deleteCommand("unknown");
	        session.putValue(INTERPRETER, interp);
			if (cfgFile != null) {            
	            registerCommands(interp);
	        }
			// Only the built-in weld evaluator is loaded here; any other evaluator name has to
			// come from a command registered by the config.
			if (evaluateCmd == null || "weld".equals(evaluateCmd)) {
				evaluateCmd = "weld";
				Extension.loadOnDemand(interp, evaluateCmd, "tcl.lang.WeldCmd");
			}

	        try {
	        	interp.setVar(Constants.EVALUATOR, TclString.newInstance(evaluateCmd), TCL.GLOBAL_ONLY);
	        } catch(TclException x) {
	            System.err.println(x.toString() + " Couldn't set " + evaluateCmd);
	        }
	        System.err.println("Evaluations will be done with ".concat(evaluateCmd));
		} else {
			interp = (Interp)session.getValue(INTERPRETER);
		}
		    
	    // one request at a time uses the session's interpreter
	    synchronized(interp) {
        Enumeration paramNames = req.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String parmName = (String)paramNames.nextElement();
            // the variables that the commands read as configuration are not set from the request
            if (parmName.equals(Constants.EVALUATOR) || parmName.equals(Constants.INCLUDEDIR)
                    || parmName.startsWith("JDBC(") || parmName.indexOf("::") >= 0) {
                continue;
            }
            try {
	            interp.setVar(parmName, TclString.newInstance(req.getParameter(parmName)), TCL.GLOBAL_ONLY);
	        } catch(TclException x) {
	            System.err.println(x.toString());
	        }
        }

	    // getPathTranslated gives a file system path when the container maps one; otherwise the
	    // path info is taken relative to the working directory.
	    String fileName = req.getPathTranslated();
	    if (fileName == null) {
	    	fileName = req.getPathInfo();
	    	if (fileName == null) {
	    		res.getWriter().println("No file requested, check links and configuration");
	    		return;
	    	}
	    	// a path that the container doesn't translate stays inside the working directory
	    	fileName = "." + fileName;
	    	// Canonical paths resolve .. segments, so path info /../secret becomes ./../secret,
	    	// resolves outside the working directory and gets a 404.
	    	if (!new File(fileName).getCanonicalPath().startsWith(new File("").getCanonicalPath() + File.separator)) {
	    		res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    		return;
	    	}
	    }

	    try {
	        interp.setVar(Constants.PAGENAME, TclString.newInstance(fileName), TCL.GLOBAL_ONLY);
	    } catch(TclException x) {
	    	System.err.println(x.toString());
	    }
	    // When registration reaches Constants.init, this same cache is shared with IncludeCmd, so
	    // pages and included files share entries.
	    String content = templates.getContent(fileName);
	    if (content == null) {
	    	res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    	return;
	    }
	    res.getWriter().println(evaluate(interp, content));
	    }
	}
	
	private String evaluate(Interp interp, String script) {
		try {
			// The template is wrapped in braces so it reaches the evaluator as one argument, e.g.
			// weld {Hello $name}.
			interp.eval(evaluateCmd + " {" + script + "}");
		} catch(TclException x) {
			System.err.println(x.toString());
		}
		// On a Tcl error the failure is only logged, and whatever result the interpreter then
		// holds is returned as the page.
		return interp.getResult().toString();
	}
	
    private void registerCommands(Interp interp) {
	    	// Read configuration properties
        Properties props = new Properties();
        
        System.err.println("Registering commands from ".concat(cfgFile));
        try {
            FileInputStream cfg = new FileInputStream(cfgFile);
    	        props.load(cfg);
			cfg.close();
	        } catch(IOException x) {
	            	System.err.println(x.toString());
	            	return;
	        }
	        
        // For every pair that matches 'command.*' register command as '*'
        // For every pair that matches 'var.*' set variable as '*' to its value
        // 'restrict.*' set to yes deletes command '*', 'evaluator' names the
        // evaluation command and 'script' names a script file to run
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
			// The substring offsets 8, 4 and 9 below are the lengths of command., var. and
			// restrict., leaving the bare command or variable name.
			if (key.startsWith("command.")) {
				String cmdClass = props.getProperty(key);
            	Extension.loadOnDemand(interp, key.substring(8), cmdClass);
            }                                            
			if (key.startsWith("var.")) {
				try {
				    interp.setVar(key.substring(4), TclString.newInstance(props.getProperty(key)), TCL.GLOBAL_ONLY);
				} catch(TclException x) {
					System.err.println(x.toString());
			        }
			} else if (key.startsWith("restrict.") && "yes".equals(props.getProperty(key).toLowerCase())) {
				System.err.println("Restricting command: ".concat(key.substring(9)));
				interp.deleteCommand(key.substring(9));
			} else if ("evaluator".equals(key)) {
				evaluateCmd = props.getProperty(key);
			} else if ("script".equals(key)) {
        			String script = props.getProperty(key);
				System.err.print("Running script '" + script + "'...");
				try {
					// Script errors are logged and registration goes on with the remaining keys.
					interp.evalFile(script);
				} catch(TclException x) {
					System.err.println(x.toString());
				}
				System.err.println(" done");
		}
        }
	// Reached only when the config file could be read; otherwise counters and the shared include
	// cache are never configured.
	Constants.init(interp, templates);
    }
}
