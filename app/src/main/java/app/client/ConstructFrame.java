package app.client;

import arc.file.matching.FileSystemCompiler;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * A <b>ConstructFrame</b> describes the way in which a file hierarchy is
 * consumed.
 * <p>
 * Frames are built from rules, each of which determines the way in which a file
 * is to be consumed. Files are matched in the order of the rules.
 * <p>
 * <code>ConstructFrame.DEFAULT</code> consumes all files.
 */

public class ConstructFrame {

    /**
     * Built with the two-argument constructor, so it holds only the included accept-all rule and
     * no directory fallback.
     */
    public static ConstructFrame DEFAULT = new ConstructFrame("default", "Consumes all files");

    private String name; // The name of the map.
    private String description; // The description of the map.
    private List rules; // The list of file rules within the map. Rules are matched in-order.
    private List excludes;

    public ConstructFrame(String name, String description) {
        this.name = name;
        this.description = description;
        this.rules = new Vector();
        this.excludes = null;
        
        //-- Default gets a accept all rule, as initial rule..
        final AssetRequest r = new AcceptAllRule(null);
        // Construction leaves included at false. Setting it to true makes the accept-all rule
        // consume every file.
        r.setIncluded(true);
        rules.add(r);
    }

    /**
     * Construct a construct frame from a specified list of rules.
     *
     * @param name The name of the frame.
     * @param description The description of the frame.
     * @param excludes The list of excludes for the frame.
     * @param rules The list of rules to be matched in the frame. A rule which
     *             matches directories without including them is added at the end.
     */
    public ConstructFrame(final String name, final String description,
                         final List excludes, final List rules) {
        this.name = name;
        this.description = description;
        this.excludes = excludes;
        // Copied into a new Vector, so later changes to the caller's list do not affect the frame.
        this.rules = rules == null ? new Vector() : new Vector(rules);

        //-- Append always, default rule, to the very End
        final DirectoryOnlyRule dr = new DirectoryOnlyRule(null);
        // Set to false, not null, so isIncludeSet is true and findMatchingRule can still return
        // it. DirectoryRule.consume then descends into directories without consuming them.
        dr.setIncluded(false);
        this.rules.add(dr);
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public List getExcludes() {
        // No excludes stays null rather than becoming an empty list.
        if (this.excludes == null) return null;
        return Collections.unmodifiableList(this.excludes);
    }

    public List getRules() {
        return Collections.unmodifiableList(this.rules);
    }

    public ConstructFrame copy() {
        return new ConstructFrame(getName(), getDescription(), getExcludes(), getRules());
    }

    /**
     * Searches the map for the first rule, in the order of getRules(), which
     * has its include flag set and matches the specified source.
     * 
     * @param compiler The compiler matching rules on behalf of this map.
     * @param source The source of files to match against the map.
     * @return The first matching rule, or null if no rules are matched.
     */
    public AssetRequest findMatchingRule(FileSystemCompiler compiler, ConstructSource source) {
        // Rules whose include flag is null are skipped. The first match wins, including rules that
        // exclude, so the order of rules decides the outcome.
        for (int i = 0; i < this.rules.size(); i++) {
            AssetRequest rule = (AssetRequest)this.rules.get(i);
            if (rule.isIncludeSet() == false) {
                continue;
            }
            if (rule.matches(compiler, source)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The frame a compilation starts from: a frame is its own root.
     */
    public ConstructFrame getRoot() {
        return this;
    }
}
