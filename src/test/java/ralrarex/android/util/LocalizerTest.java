package ralrarex.android.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocalizerTest {
    @Test
    public void localizerFindsLoadedTextElseKey() {
        Localizer.loadSoftkeys(new String[][] {{"back", "Back"}});
        Localizer.loadText(new String[][] {{"hello", "Hi"}});
        assertTrue(Localizer.isLocalized());
        assertEquals("Hi", Localizer.localize("hello"));
        assertEquals("Back", Localizer.localize("back"));
        assertEquals("other", Localizer.localize("other"));
    }
}
