/*
 * Stand-in for tcl.lang.VarListener, a Tcl variable listener that the served jacl library does
 * not hold. Only the callbacks arc.shell.Shell implements.
 */
package tcl.lang;

public interface VarListener {

    void tclSetVar(String name, String index, TclObject newValue, TclObject oldValue);

    void tclUnsetVar(String name, String index);
}
