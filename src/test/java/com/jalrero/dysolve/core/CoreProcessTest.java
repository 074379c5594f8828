/*
 * Tests the calculation core through DataBase's static state. Before each test, fixed font metrics
 * and factors are set and the database is cleared. Each test then feeds lines to DataBase.process
 * in order. It reads the results back as numbers, as flat data arrays, or as drawing primitives
 * and sizes. The state is shared and static, so every test depends on that reset running first.
 */
package com.jalrero.dysolve.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrero.dysolve.core.components.ForLoop;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Plot2D;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.DataBase;

import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs worksheet lines through DataBase.process, as the app does, and checks what they leave.
 */
public class CoreProcessTest {

    /**
     * These are the first three font metrics handed to DataBase. width() reuses W1 and W2, so the
     * layout checks measure text with the same sizes the layout used.
     */
    private static final float W1 = 8, H1 = 14, W2 = 6;

    @Before
    public void reset() {
        DataBase.setFontMetrics(new float[]{W1, H1, W2, 10});
        // With both factors at 1, sizes come straight from the metrics.
        DataBase.setDisplayScaleFactor(1f);
        DataBase.setFontStyleFactor(1f);
        DataBase.clearDataBase();
    }

    /**
     * Lines run in the given order. An InterruptedException from process stops the remaining lines
     * and reaches the test.
     */
    private static void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            DataBase.process(line);
        }
    }

    private static double num(String name) throws Exception {
        // This throws ClassCastException if the name holds a component that is not a Variable.
        return ((Variable) DataBase.getComponent(name)).computeVariable();
    }

    private static double[] data(String name) throws Exception {
        return DataBase.getComponent(name).computeGenericValue(new LinkedList<>()).getData();
    }

    @Test
    public void arithmeticOnVectorsAndMatrices() throws Exception {
        run("a = <5,5> - <1,2>", "b = {4,4;4,4} - {1,2;3,4}", "v = <1,2,3>", "w = v*v - 1",
                "r = root(3, 10-2)", "q = root(1, -2^2)", "c = <0:0.1:0.3>");
        // For example, <5,5> - <1,2> is <4,3>. The matrix difference {3,2;1,0} comes back row by
        // row as 3, 2, 1, 0.
        assertArrayEquals(new double[]{4, 3}, data("a"), 1e-9);
        assertEquals(4, data("c").length);
        assertArrayEquals(new double[]{3, 2, 1, 0}, data("b"), 1e-9);
        // Here v*v is a scalar, 1 + 4 + 9 = 14, so w is 13.
        assertEquals(13, num("w"), 1e-9);
        assertEquals(2, num("r"), 1e-9);
        // root(3, 8) is 2. In -2^2 the minus applies after the power, giving -4, and a root of
        // degree 1 leaves that unchanged.
        assertEquals(-4, num("q"), 1e-9);
    }

    @Test(timeout = 20000)
    public void conditionsAndLoops() throws Exception {
        run("y = 1", "c = 1 if y > 0 | y < 0", "y = 0");
        // Setting y to 0 re-evaluates c, and with its condition false c becomes 0.
        assertEquals(0, num("c"), 0);
        run("i = 0", "while i < 3 | i > 100", "i = i + 1", "end");
        assertEquals(3, num("i"), 0);
        // With y = 3, the three-way AND is false, so its negation gives e = 1. The double negation
        // keeps y > 2 true, so d = 1.
        run("y = 3", "e = 1 if !(y > 2 & y < 1 & y > 0)", "d = 1 if !(!(y > 2))");
        assertEquals(1, num("e"), 0);
        assertEquals(1, num("d"), 0);
        // Here (3 - 1)*2 = 4 > 3 and 3 < 4, so a condition may start with a bracket.
        run("f = 1 if (y - 1)*2 > 3 & (y) < 4");
        assertEquals(1, num("f"), 0);
        run("v = <1,2>", "y = -1", "s = v*v if y > 0");
        // The condition fails with y = -1, so s is 0 rather than 5.
        assertEquals(0, num("s"), 0);
        run("s = 0", "for v", "s = s + v", "end", "remove(v)", "v = <10,20,30>", "s = 0",
                "update");
        // The update reruns the for loop over the new v: 10 + 20 + 30 = 60.
        assertEquals(60, num("s"), 0);
    }

    /** The interrupted caller returns at once; the loop runs on and holds off the next line. */
    @Test(timeout = 60000)
    public void interruptedCalculationStillHoldsOffTheNext() throws Exception {
        // The while is left open, so nothing runs until "end" arrives.
        run("i = 0", "while i < 10000000", "i = i + 1");
        // The test thread's interrupt flag is set before "end" starts the ten-million-step loop.
        Thread.currentThread().interrupt();
        try {
            run("end");
            fail("the interrupt was not reported");
        } catch (InterruptedException e) {
            assertEquals("Calculation process was interrupted!", e.getMessage());
        }
        try {
            run("j = 1");
            fail("a second calculation started beside the running loop");
        } catch (InterruptedException e) {
            assertEquals("There is a calculation process still running!", e.getMessage());
        }
        // The loop keeps running after both refusals, and it must reach i = 10000000.
        while (DataBase.isCalculationRunning()) {
            Thread.sleep(10);
        }
        assertEquals(10000000, num("i"), 0);
    }

    @Test
    public void integralsAndLimits() throws Exception {
        run("g(k) = integral(x, 0, k, x)", "p = g(2)", "q = g(4)");
        // The integral of x from 0 to k is k²/2, so g(2) = 2 and g(4) = 8.
        assertEquals(2, num("p"), 1e-4);
        assertEquals(8, num("q"), 1e-4);
        run("s = 1", "i = integral(x^2, 0, s, x)", "l = limit(s*x, x, 2)", "s = 2");
        // After s changes to 2, both results are recomputed: 2³/3 = 8/3, and the limit of 2x at x
        // = 2 is 4.
        assertEquals(8 / 3.0, num("i"), 1e-4);
        assertEquals(4, num("l"), 1e-4);
    }

    @Test
    public void odeMethodSurvivesUnknownName() throws Exception {
        run("ode(b, t)", "y' = y", "end", "t = <0, 0.5, 1>", "setOdeMethod(euler2)",
                "setOdeMethod(rk4)", "r = odesolve(b, t, <1>)");
        // second-order Euler: 1, 1.625, 1.625^2 (plain Euler would give 2.25 at t = 1)
        assertEquals(2.640625, data("r")[5], 1e-9);
    }

    @Test
    public void plotsDrawTwiceAndFailWithoutTraces() throws Exception {
        run("x = <-1,0,1,4>", "plot(x, sqrt(x))", "plotAdd(<1,2,3>, 5)");
        Plot2D plot = (Plot2D) DataBase.getSpecificComponentList(Plot2D.class).getLast();
        plot.getComponentPrimitives();
        double yMax = plot.getRange()[3];
        plot.getComponentPrimitives();
        // Drawing a second time must not widen the stored y range.
        assertEquals(yMax, plot.getRange()[3], 0);

        // a bad range drops its series and fixes no slot; a failed output leaves x whole
        run("plotAdd(x, 2*x, 0, qq)", "plot(x, x + <1,2>*<1,2,3>)", "t = x*x");
        // Both failed lines added nothing, so the plot still has its two arguments.
        assertEquals(2, plot.getNumOfArguments());
        plot.getComponentPrimitives();
        assertEquals(-1, plot.getRange()[0], 0);
        // t = x*x is the dot product 1 + 0 + 1 + 16 = 18, which shows x survived the failed plot.
        assertEquals(18, num("t"), 0);
    }

    @Test
    public void errorMessages() throws Exception {
        run("a = 5", "b = a + 1", "a = <1,2>", "z = 3");
        // The message from the failed recomputation of b is still the last one after z = 3 runs.
        assertEquals("Variable \"a\" was not found!", DataBase.getLastMessage());
        run("v = <1,2");
        assertEquals("Missing closing bracket \">\"!", DataBase.getLastMessage());
        run("m = {1,2");
        assertEquals("Missing closing bracket \"}\"!", DataBase.getLastMessage());
        run("b = a[1");
        assertEquals("Missing closing bracket \"]\"!", DataBase.getLastMessage());
    }

    private static float width(GraphicUnit g) {
        // This is an estimate: character count times W1 for font type 1, otherwise times W2. For
        // example, "while " in font 1 is 6 × 8 = 48.
        return g.text.length() * (g.fontType == 1 ? W1 : W2);
    }

    @Test
    public void drawingStaysInReservedSize() throws Exception {
        run("x = <1:12>", "z[x,x] = x*x");
        MathUnit z = DataBase.getComponent("z");
        float w = z.getComponentSize(1), h = z.getComponentSize(2);
        for (GraphicUnit g : z.getComponentPrimitives()) {
            // A text primitive's right edge is its start plus its estimated width, while for other
            // primitives it is vector1 itself.
            float right = g.type == GraphicUnit.TEXT ? g.vector1[0] + width(g) : g.vector1[0];
            assertTrue("primitive outside " + w + " x " + h, right <= w && g.vector1[1] <= h);
        }

        // the limit's target and expression end before the " = " that follows them
        run("l = limit(x, x, 12345)");
        GraphicUnit before = null;
        for (GraphicUnit g : DataBase.getComponent("l").getComponentPrimitives()) {
            if (before != null && g.type == GraphicUnit.TEXT && g.fontType == before.fontType)
                assertTrue(before.text + " overlaps " + g.text,
                        before.vector1[0] + width(before) <= g.vector1[0]);
            // before tracks the last text primitive, so non-text primitives between two texts
            // don't break the comparison.
            if (g.type == GraphicUnit.TEXT) before = g;
        }

        // a while inside a for draws its keyword on the line of its condition
        run("i = 0", "for x", "while i < x", "i = i + 1", "end", "end");
        MathUnit loop = DataBase.getSpecificComponentList(ForLoop.class).getFirst();
        loop.getComponentSize(2);
        List<GraphicUnit> all = loop.getComponentPrimitives();
        for (int k = 0; k < all.size(); k++) {
            if ("while ".equals(all.get(k).text))
                assertEquals(all.get(k + 1).vector1[1], all.get(k).vector1[1], 0);
        }

        // an element assignment advances by its full height, so a "break" after it meets the
        // bottom line that getBodySize places
        run("v = <1:12>", "for x", "v[x] = x^2", "break", "end");
        all = DataBase.getSpecificComponentList(ForLoop.class).getLast().getComponentPrimitives();
        assertEquals(all.get(all.size() - 1).vector1[1], all.get(all.size() - 4).vector1[1], 0);
    }
}
