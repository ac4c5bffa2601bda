package arc.shell;

/**
 * The constructor is private, so no other class can create one. Extends Throwable directly.
 */
class Shell$ExitHandler$ExExit extends Throwable { private Shell$ExitHandler$ExExit() {}
}
