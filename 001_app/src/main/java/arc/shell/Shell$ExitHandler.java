package arc.shell;

/**
 * The constructor is private and there are no members, so no other class can instantiate it.
 */
class Shell$ExitHandler  { private Shell$ExitHandler() {}
}
