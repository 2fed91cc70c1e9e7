package tcl.lang;

/**
 * This class implements the builtin "weld" command
 * in Tcl.
 */

class WeldCmd implements Command {

  /**
   * This procedure is invoked to process the "weld" Tcl
   * command.
   *
   * @param interp
   *            the current interpreter.
   * @param argv
   *            command arguments.
   * @exception TclException
   *                if wrong number of args or the named variable
   *                can't be found in the current scope.
   */

  public void cmdProc(Interp interp, TclObject[] argv)
         throws TclException {
    if (argv.length != 2) {
      throw new TclNumArgsException(interp, 1, argv,
                     "string");
    }
    String script = argv[1].toString();
    int len = script.length(),
        i = 0;
    StringBuffer result = new StringBuffer();
    // Walks the string once, substituting bracketed commands, $ variables and backslash sequences,
    // copying other characters and dropping carriage returns.
    loop: while (i < len) {
        char c = script.charAt(i);
        if (c == '[') {
            ParseResult res;
            try {
                // evaluate up to the closing bracket
                interp.evalFlags = Parser.TCL_BRACKET_TERM;
                interp.eval(script.substring(i + 1, len));
                // termOffset is relative to the substring that starts after '[', so nextIndex
                // points at the closing bracket. For "[x]" at i=0, termOffset is 1 and i becomes
                // 3.
                res = new ParseResult(interp.getResult(),
                                      i + interp.termOffset);
            } catch(TclException e) {
                i = e.errIndex + 1;
                throw e;
            }
            i = res.nextIndex + 2;
            result.append(res.value.toString());
        } else if (c == '\r') {
            i++;
        } else if (c == '$') {
            ParseResult vres = Parser.parseVar(
                    interp, script.substring(i, len));
            // parseVar measured from i, so its offset is added.
            i += vres.nextIndex;
            result.append(vres.value.toString());
        } else if (c == '\\') {
            BackSlashResult bs = Interp.backslash(script, i, len);
            i = bs.nextIndex;
            // A backslash that yields a word separator ends the loop; nothing after it reaches the
            // result.
            if (bs.isWordSep) {
                break loop;
            } else {
                result.append(bs.c);
            }
        } else {
            i++;
            result.append(c);
        }
        if (i >= len) break loop;
    }
    interp.setResult(TclString.newInstance(result.toString()));
  }
}
