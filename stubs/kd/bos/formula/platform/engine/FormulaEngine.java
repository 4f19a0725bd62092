// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.formula.platform.engine;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

/** Evaluates a formula with commons-jexl3. */
public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().create();

    public static Object runFormula(String formula, Map<String, Object> variables) {
        return JEXL.createExpression(formula).evaluate(new MapContext(variables));
    }
}
