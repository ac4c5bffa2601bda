/*
 * Rule whose matches returns true for every source, so any file or directory tried against it
 * matches.
 */
package app.client;

import arc.file.matching.FileSystemCompiler;

/**
 * Rule that matches and accepts everything.
 *
 */
public class AcceptAllRule extends AssetRequest  {

    public AcceptAllRule(String name) {
        super(name);
    }

    public boolean matches(FileSystemCompiler compiler, ConstructSource source) { return true; }

}
