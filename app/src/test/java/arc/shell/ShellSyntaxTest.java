package arc.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class ShellSyntaxTest {

    @Test
    void parsesElementsAttributesQuotesAndSubTrees() throws Exception {
        Vector specs = ShellSyntax.parse(":name a b -type \"x y\" :list -n 2 <:item one :item \"two words\"> :e \\\\< :");
        assertEquals("<result><name type=\"x y\">a b</name><list n=\"2\"><item>one</item>"
                + "<item>two words</item></list><e>&lt; :</e></result>",
                ShellSyntax.toResultTree(specs).toString());
        assertEquals("<result><a>-b c</a></result>",
                ShellSyntax.toResultTree(ShellSyntax.parseArgs(new String[] { "-", ":a", "-b c" }, 1)).toString());
    }

    @Test
    void reportsBadSyntax() {
        for (String bad : new String[] { ":a -b \"open", ":a b\"", "name", ":a <:b c", ":a > ", ":a -b" }) {
            assertThrows(ShellSyntax.ExSyntax.class, () -> ShellSyntax.parse(bad), bad);
        }
    }
}
