/*
 * Tests GameLoop's scene stack with scenes that log each life-cycle call into one shared log. The
 * tests check the order of enter, cover and leave calls through push, replace, pop and stop. They
 * also check that a step updates and paints only the top scene, and skips the paint when that
 * scene leaves during its update.
 */
package ralrarex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.c.Scene;
import ralrarex.android.ui.Painter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLoopTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty log and its own
     * loop.
     */
    private final StringBuilder log = new StringBuilder();
    private final GameLoop loop = new GameLoop();

    // Records each life-cycle call as "<first letter of the call><name> ": enter, update, paint, cover, leave.
    private class Logged extends Scene {
        final String name;

        Logged(String name) {
            super(0);
            this.name = name;
        }

        @Override public boolean onEnter() { log.append("e" + name + " "); return true; }
        @Override public boolean update() { log.append("u" + name + " "); return true; }
        @Override public void paint(Painter p) { log.append("p" + name + " "); }
        @Override public boolean onCover() { log.append("c" + name + " "); return true; }
        @Override public boolean onLeave() { log.append("l" + name + " "); return true; }
    }

    @Test
    public void pushReplacePopAndStop() {
        Logged first = new Logged("A");
        loop.setGameState(first);
        loop.pushScene(new Logged("B"));
        loop.replaceScene(new Logged("C"));
        loop.popScene();
        assertSame(first, loop.currentScene());
        assertEquals(1, loop.pendingCount());
        loop.stop();
        // The trace runs as follows. setGameState enters A, push covers A and enters B, replace
        // leaves B and enters C, and pop leaves C without entering A again. stop then leaves A,
        // taking the pending count from 1 to 0.
        assertEquals("eA cA eB lB eC lC lA ", log.toString());
        assertEquals(0, loop.pendingCount());
    }

    @Test
    public void stepUpdatesThenPaintsOnlyTheTop() {
        loop.setGameState(new Logged("A"));
        loop.pushScene(new Logged("B"));
        // Clearing the log leaves only the step's calls. A, lying under B, is neither updated nor
        // painted.
        log.setLength(0);
        loop.step();
        assertEquals("uB pB ", log.toString());
    }

    @Test
    public void sceneThatLeavesInItsUpdateIsNotPainted() {
        loop.setGameState(new Logged("A") {
            // The scene pops itself during update and passes popScene's result back to the loop.
            @Override public boolean update() { super.update(); return loop.popScene(); }
        });
        log.setLength(0);
        loop.step();
        assertEquals("uA lA ", log.toString());
        assertEquals(0, loop.pendingCount());
    }
}
