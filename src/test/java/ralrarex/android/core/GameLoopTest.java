package ralrarex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.c.a_2;
import ralrarex.android.ui.Painter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLoopTest {
    private final StringBuilder log = new StringBuilder();
    private final GameLoop loop = new GameLoop();

    // Records each life-cycle call as "<call><name> ".
    private class Scene extends a_2 {
        final String name;

        Scene(String name) {
            super(0);
            this.name = name;
        }

        @Override public boolean a() { log.append("a" + name + " "); return true; }
        @Override public boolean b() { log.append("b" + name + " "); return true; }
        @Override public void a(Painter p) { log.append("p" + name + " "); }
        @Override public boolean c() { log.append("c" + name + " "); return true; }
        @Override public boolean d() { log.append("d" + name + " "); return true; }
    }

    @Test
    public void pushReplacePopAndStop() {
        Scene first = new Scene("A");
        loop.setGameState(first);
        loop.b(new Scene("B"));
        loop.a(new Scene("C"));
        loop.i();
        assertSame(first, loop.currentScene());
        assertEquals(1, loop.pendingCount());
        loop.stop();
        assertEquals("aA cA aB dB aC dC dA ", log.toString());
        assertEquals(0, loop.pendingCount());
    }

    @Test
    public void stepUpdatesThenPaintsOnlyTheTop() {
        loop.setGameState(new Scene("A"));
        loop.b(new Scene("B"));
        log.setLength(0);
        loop.step();
        assertEquals("bB pB ", log.toString());
    }

    @Test
    public void sceneThatLeavesInItsUpdateIsNotPainted() {
        loop.setGameState(new Scene("A") {
            @Override public boolean b() { super.b(); return loop.i(); }
        });
        log.setLength(0);
        loop.step();
        assertEquals("bA dA ", log.toString());
        assertEquals(0, loop.pendingCount());
    }
}
