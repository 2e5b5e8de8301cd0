package ralrarex.android.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocalizerTest {
    // MainTest sees the text table; soft-key labels share the lookup, and an unknown key stays itself.
    @Test
    public void softkeysAreFoundAndAnUnknownKeyStaysItself() {
        Localizer.loadSoftkeys(new String[][] {{"back", "Back"}});
        assertEquals("Back", Localizer.localize("back"));
        assertEquals("other", Localizer.localize("other"));
    }
}
