/*
 * Evaluates the built-in functions of an expression evaluator. Elementary functions map a name to
 * an int code and apply the matching java.lang.Math operation. Special functions (vector,
 * odesolve, root, det, percent, integral, limit) receive a list of argument Variables whose
 * expression Trees are evaluated into ArrayData. The name-to-code, code-to-value and code-to-name
 * switches share one numbering, so a new function needs an entry in each. Integrals and limits
 * write sample points into the bound Variable with setVariableValue and re-evaluate the Tree, so
 * that Variable is left holding the last sample; integration settings are read from DataBase.
 */
package com.jalrero.dysolve.core.database;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.CMD;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.ode.OdeBlock;
import com.jalrero.dysolve.core.components.ode.OdeSolveR;
import com.jalrero.dysolve.core.parser.ERR;
import com.jalrero.dysolve.core.parser.Operand;
import com.jalrero.dysolve.core.parser.Tree;

import java.util.LinkedList;

public class MATH
{
    // constants: special functions
    public static final int SPECIAL_FUNCTION_VECTOR         = 1;
    /**
     * Each special-function code, the vector one above included, is matched in
     * getSpecialFunctionCode, computeSpecialFunction and getSpecialFunctionName, and the codes
     * must stay distinct because they are switch labels.
     */
    public static final int SPECIAL_FUNCTION_ODESOLVE       = 2;
    public static final int SPECIAL_FUNCTION_ROOT           = 3;
    public static final int SPECIAL_FUNCTION_DETERMINANT    = 4;
    public static final int SPECIAL_FUNCTION_PERCENTAGE     = 5;
    public static final int SPECIAL_FUNCTION_RIEMANN_INTEGRAL = 6;
    public static final int SPECIAL_FUNCTION_LIMIT          = 7;



    // constants: riemann integration methods
    public static final int RIEMANN_INTEGRATION_METHOD_RECTANGLES   = 01;
    /**
     * These literals, like the rectangles code above, have a leading zero and are therefore octal,
     * which for 1 to 3 equals the decimal value; loadRiemannIntegrator compares them with the
     * method code stored in DataBase.
     */
    public static final int RIEMANN_INTEGRATION_METHOD_TRAPEZIUM    = 02;
    public static final int RIEMANN_INTEGRATION_METHOD_SIMPSON      = 03;



    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private MATH() { }




    /* elementary functions */

    public static int getElementaryFunctionCode(String name)
    {
        // Codes 1 to 22 here must match the cases of computeElementaryFunction and
        // getElementaryFunctionName. Matching uses String.equals, so "Sin" or any unlisted name
        // yields ERR.NOT_FOUND, and a null name makes the String switch throw
        // NullPointerException.
        switch (name)
        {
            case "sin":     return 1;
            case "cos":     return 2;
            case "tan":     return 3;
            case "asin":    return 4;
            case "acos":    return 5;
            case "atan":    return 6;
            case "sinh":    return 7;
            case "cosh":    return 8;
            case "tanh":    return 9;
            case "exp":     return 10;
            case "ln":      return 11;
            case "lb":      return 12;
            case "lg":      return 13;
            case "abs":     return 14;
            case "sign":    return 15;
            case "sqrt":    return 16;
            case "rndm":    return 17;
            case "round":   return 18;
            case "deg":     return 19;
            case "rad":     return 20;
            case "floor":   return 21;
            case "ceil":    return 22;
        }

        // else
        return ERR.NOT_FOUND;
    }

    public static double computeElementaryFunction(int type, double val)
    {
        // An unknown code returns 0 instead of failing, so callers should pass only codes obtained
        // from getElementaryFunctionCode; trigonometric cases work in radians.
        switch (type)
        {
            case 1:       return Math.sin(val);
            case 2:       return Math.cos(val);
            case 3:       return Math.tan(val);
            case 4:       return Math.asin(val);
            case 5:       return Math.acos(val);
            case 6:       return Math.atan(val);
            case 7:       return Math.sinh(val);
            case 8:       return Math.cosh(val);
            case 9:       return Math.tanh(val);
            case 10:      return Math.exp(val);
            case 11:      return Math.log(val);
            // This is the base-2 logarithm by change of base: lb(8) = ln 8 / ln 2 = 3, up to
            // rounding.
            case 12:      return Math.log(val)/Math.log(2.);
            case 13:      return Math.log10(val);
            case 14:      return Math.abs(val);
            case 15:      return Math.signum(val);
            case 16:      return Math.sqrt(val);
            // Math.random() lies in [0, 1), so rndm(10) falls in [0, 10) and rndm(-10) falls in
            // (-10, 0].
            case 17:      return val*Math.random();
            // Math.round(double) rounds halves upward and returns a long, which is widened back to
            // double, so round(2.5) is 3 and round(-2.5) is -2.
            case 18:      return Math.round(val);
            case 19:      return Math.toDegrees(val);
            case 20:      return Math.toRadians(val);
            case 21:      return Math.floor(val);
            case 22:      return Math.ceil(val);
        }

        // else
        return 0.;
    }

    public static String getElementaryFunctionName(int type)
    {
        // This is the inverse of getElementaryFunctionCode, and an unknown code gives an empty
        // string.
        switch (type)
        {
            case 1:       return "sin";
            case 2:       return "cos";
            case 3:       return "tan";
            case 4:       return "asin";
            case 5:       return "acos";
            case 6:       return "atan";
            case 7:       return "sinh";
            case 8:       return "cosh";
            case 9:       return "tanh";
            case 10:      return "exp";
            case 11:      return "ln";
            case 12:      return "lb";
            case 13:      return "lg";
            case 14:      return "abs";
            case 15:      return "sign";
            case 16:      return "sqrt";
            case 17:      return "rndm";
            case 18:      return "round";
            case 19:      return "deg";
            case 20:      return "rad";
            case 21:      return "floor";
            case 22:      return "ceil";
        }

        // else
        return "";
    }





    /* special functions */
    static int getSpecialFunctionCode(String name)
    {
        // This is package-private, unlike its elementary counterpart; an unknown name yields
        // ERR.NOT_FOUND and the case-sensitive rules above apply here too.
        switch (name)
        {
            case "vector":      return SPECIAL_FUNCTION_VECTOR;
            case "odesolve":    return SPECIAL_FUNCTION_ODESOLVE;
            case "root":        return SPECIAL_FUNCTION_ROOT;
            case "det":         return SPECIAL_FUNCTION_DETERMINANT;
            case "percent":     return SPECIAL_FUNCTION_PERCENTAGE;
            case "integral":    return SPECIAL_FUNCTION_RIEMANN_INTEGRAL;
            case "limit":       return SPECIAL_FUNCTION_LIMIT;
        }

        // else
        return ERR.NOT_FOUND;
    }


    public static ArrayData computeSpecialFunction(int functionCode,
                                         LinkedList<Variable> argumentList)
            throws ComponentNotFoundException, InputParseException {
        // This stays null for a code that no case handles, and null is then what the caller
        // receives.
        ArrayData res = null;

        switch (functionCode)
        {
            case MATH.SPECIAL_FUNCTION_VECTOR:
                // vector takes exactly one argument, and only the first Tree of that argument is
                // evaluated.
                if (argumentList.size() != 1)
                    throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
                Tree vectorTree = argumentList.getFirst().getTree().getFirst();
                try
                {
                    // Evaluating an array literal may end in an InputParseException whose key is
                    // CMD.CREATE_ARRAY; that exception carries the built array in dataBox, which
                    // is taken as the result, while every other key is rethrown unchanged.
                    res = vectorTree.computeGenericValue();
                }
                catch (InputParseException ipe)
                {
                    if (ipe.getKey() == CMD.CREATE_ARRAY)
                    {
                        res = ipe.dataBox;
                    }
                    else
                    {
                        throw ipe;
                    }
                }

                // The shape is normalised to dimension 1. A scalar becomes a one-element vector, a
                // vector passes through, and a matrix goes through convertMatrixToVector; higher
                // dimensions, or a matrix that conversion rejects, produce the same "can't cast to
                // vector!" error.
                switch (res.getDimension())
                {
                    case 0:
                        // scalar becomes a one-element vector:
                        res = new ArrayData(new int[]{1}, new double[]{res.getData()[0]});
                        break;
                    case 1:
                        break;
                    case 2:
                        try
                        {
                            res = ArrayData.convertMatrixToVector(res);
                        }
                        catch (InvalidArrayContentException e)
                        {
                            throw new InputParseException("can't cast to vector!");
                        }
                        break;
                    default:
                        throw new InputParseException("can't cast to vector!");
                }
                break;

            case MATH.SPECIAL_FUNCTION_ODESOLVE:
                // odesolve needs three arguments in order: a reference to the ODE block, the input
                // vector and the initial vector.
                if (argumentList.size() != 3)
                    throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
                // get the operand:
                Tree needTree = argumentList.get(0).getTree().getFirst();
                // operand as entity:
                Operand needEntity = needTree.getSimpleEntity(true);
                // A first argument that does not resolve to a single entity is reported as a
                // missing ODE block.
                if (needEntity == null)
                    throw new InputParseException("ODE block was not found!");
                // operand as component:
                MathUnit needMatchingBlock = needEntity.getComponent();
                // An entity whose component is absent or is not an OdeBlock raises
                // ComponentNotFoundException with the ODE_BLOCK kind, before either vector is
                // evaluated.
                if (needMatchingBlock == null || !(needMatchingBlock instanceof OdeBlock))
                    throw new ComponentNotFoundException(MathUnit.ODE_BLOCK, "");
                OdeBlock needBlock = (OdeBlock) needMatchingBlock;
                // Arguments 1 and 2 are evaluated in that order and passed to OdeSolveR without
                // any shape check in this method.
                Tree inputTree = (argumentList.get(1).getTree()).getFirst();
                ArrayData inputVector = inputTree.computeGenericValue();
                Tree initTree = (argumentList.get(2).getTree()).getFirst();
                ArrayData initVector = initTree.computeGenericValue();
                res = OdeSolveR.computeBlock(needBlock, inputVector, initVector);
                break;

            case MATH.SPECIAL_FUNCTION_ROOT:
                // check the args' quantity:
                if (argumentList.size() != 2)
                    throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
                // check args' fulfillness:
                if (argumentList.getFirst().isEmpty())
                {
                    throw new InputParseException("Enter root degree...");
                }
                if (argumentList.getLast().isEmpty())
                {
                    throw new InputParseException("Enter root base...");
                }
                // degree:
                double degreeValue;
                // The degree is evaluated first and must be a scalar (dimension 0) that is a
                // whole, strictly positive number, so root(2.5, x) and root(0, x) are rejected
                // before the base is evaluated.
                Tree degree1 = argumentList.getFirst().getTree().getFirst();
                ArrayData degree2 = degree1.computeGenericValue();
                if (degree2.getDimension() != 0)
                    throw new InputParseException("Root degree is not scalar!");
                degreeValue = degree2.getData()[0];

                if (!MATH.isInteger(degreeValue))
                    throw new InputParseException("Root degree value should " +
                            "be integer!");
                if (degreeValue <= 0.)
                    throw new InputParseException("Root degree value should" +
                            " be positive!");

                double baseValue;
                Tree base1 = argumentList.getLast().getTree().getFirst();
                ArrayData base2 = base1.computeGenericValue();
                if (base2.getDimension() != 0)
                    throw new InputParseException("Root base value is not scalar!");
                baseValue = base2.getData()[0];

                // The result is base^(1/degree): root(3, 8) = pow(8, 1/3) = 2 up to rounding, and
                // root(1, x) returns x unchanged.
                res = ArrayData.wrapScalarValue(Math.pow(baseValue, 1./degreeValue));
                break;

            case MATH.SPECIAL_FUNCTION_DETERMINANT:
                if (argumentList.size() != 1)
                    throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
                // Only the first argument's Tree is evaluated, and ArrayData.determinant decides
                // which shapes it accepts.
                Tree determinantTree = argumentList.getFirst().getTree().getFirst();
                ArrayData determinantData = determinantTree.computeGenericValue();
                double determinant = ArrayData.determinant(determinantData);
                res = ArrayData.wrapScalarValue(determinant);
                break;

            case MATH.SPECIAL_FUNCTION_PERCENTAGE:
                // check the number of args:
                if (argumentList.size() != 2)
                    throw new InputParseException(ERR.BAD_FUNCTION_ARGUMENT);
                // check if any argument is absent:
                if (argumentList.getFirst().isEmpty())
                {
                    throw new InputParseException("Enter percent value...");
                }
                if (argumentList.getLast().isEmpty())
                {
                    throw new InputParseException("Enter target value...");
                }
                // percent:
                double percentValue;
                Tree percent1 = argumentList.getFirst().getTree().getFirst();
                ArrayData percent2 = percent1.computeGenericValue();
                if (percent2.getDimension() != 0)
                    throw new InputParseException("Percent value is not scalar!");
                percentValue = percent2.getData()[0];
                // The percentage must be strictly positive, while the target checked below may be
                // any scalar, including zero or a negative number.
                if (percentValue <= 0.)
                    throw new InputParseException("Percent value should be " +
                            "positive!");
                // base:
                double baseValue2;
                Tree base2_1 = argumentList.getLast().getTree().getFirst();
                ArrayData base2_2 = base2_1.computeGenericValue();
                if (base2_2.getDimension() != 0)
                    throw new InputParseException("Target value is not scalar!");
                // The result is percent / 100 * target, so percent(15, 200) = 0.15 * 200 = 30.
                baseValue2 = base2_2.getData()[0];

                // computation:
                res = ArrayData.wrapScalarValue(percentValue / 100. * baseValue2);
                break;

            case MATH.SPECIAL_FUNCTION_RIEMANN_INTEGRAL:
                // Arguments are read by position: 0 is the integrand Tree, kept unevaluated; 1 is
                // the lower limit; 2 is the upper limit; 3 is the integration variable. A list
                // shorter than four makes LinkedList.get throw IndexOutOfBoundsException.
                Tree integrated = argumentList.get(0).getTree().getFirst();
                // integration variable:
                Variable integrationVariable = argumentList.get(3).getTree()
                        .getFirst().getSimpleVariable();
                // A null from getSimpleVariable is reported as an unrecognised variable before
                // either limit is evaluated.
                if (integrationVariable == null)
                    throw new InputParseException("Integration variable not " +
                            "recognized!");
                // lower limit:
                double lowerLimit;
                // The lower limit may exceed the upper one; the integrators use a signed step, so
                // swapping the limits flips the sign of the result.
                Tree limLow1 = argumentList.get(1).getTree().getFirst();
                ArrayData limLow2 = limLow1.computeGenericValue();
                if (limLow2.getDimension() != 0)
                    throw new InputParseException("Lower Limit is not scalar!");
                lowerLimit = limLow2.getData()[0];
                // upper limit:
                double upperLimit;
                Tree limUp1 = argumentList.get(2).getTree().getFirst();
                ArrayData limUp2 = limUp1.computeGenericValue();
                if (limUp2.getDimension() != 0)
                    throw new InputParseException("Upper Limit is not scalar!");
                upperLimit = limUp2.getData()[0];
                // the integral:
                res = ArrayData.wrapScalarValue(computeRiemannIntegral(lowerLimit,
                        upperLimit, integrated, integrationVariable));
                break;

            case MATH.SPECIAL_FUNCTION_LIMIT:
                // function:
                Tree function = argumentList.get(0).getTree().getFirst();

                // variable:
                Variable variableOperand = argumentList.get(1).getTree().getFirst()
                        .getSimpleVariable();
                // Argument 1 must resolve to a variable, which the limit code overwrites with
                // sample points; argument 2 must evaluate to a scalar point.
                if (variableOperand == null)
                    throw new InputParseException("Limit variable not recognized!");

                // calculation point:
                double calculationPoint;
                Tree pointTree = argumentList.get(2).getTree().getFirst();
                ArrayData pointData = pointTree.computeGenericValue();
                if (pointData.getDimension() != 0)
                    throw new InputParseException("Limit is not scalar!");
                calculationPoint = pointData.getData()[0];

                // side determination:
                String sideOfLimit = "";
                // The side is optional. With exactly four arguments, argument 3 is read as a
                // variable and its name is used, and only l or r in either case is accepted;
                // otherwise the empty string selects the two-sided limit.
                if (argumentList.size() == 4)
                {
                    Variable sideOperand = argumentList.get(3).getTree().getFirst()
                            .getSimpleVariable();
                    if (sideOperand == null)
                        throw new InputParseException("Limit side not recognized!");
                    sideOfLimit = sideOperand.getName();
                    if (!(sideOfLimit.equalsIgnoreCase("r")) &&
                            !(sideOfLimit.equalsIgnoreCase("l")))
                        throw new InputParseException("Limit side should be" +
                                " 'l' or 'r'!");
                }

                // limit computation:
                res = ArrayData.wrapScalarValue(computeFunctionLimit(function,
                        variableOperand, calculationPoint, sideOfLimit));
                break;
        }

        // A handled case either sets res or throws, so null comes back only for an unhandled code.
        return res;
    }

    public static String getSpecialFunctionName(int functionCode)
    {
        // This is the inverse of getSpecialFunctionCode, and an unknown code gives an empty
        // string.
        switch (functionCode)
        {
            case MATH.SPECIAL_FUNCTION_VECTOR:          return "vector";
            case MATH.SPECIAL_FUNCTION_ODESOLVE:        return "odesolve";
            case MATH.SPECIAL_FUNCTION_ROOT:            return "root";
            case MATH.SPECIAL_FUNCTION_DETERMINANT:     return "det";
            case MATH.SPECIAL_FUNCTION_PERCENTAGE:      return "percent";
            case MATH.SPECIAL_FUNCTION_RIEMANN_INTEGRAL:return "integral";
            case MATH.SPECIAL_FUNCTION_LIMIT:           return "limit";
        }

        // else
        return "";
    }






    /* other utilities: */

    // check if the value is integer:
    private static boolean isInteger(double value)
    {
        // The remainder is zero only for whole numbers: 3.0 % 1 is 0 and -3.0 % 1 is -0.0, and
        // both compare equal to 0, while 2.5 % 1 is 0.5; infinity and NaN give NaN and so return
        // false.
        double newVal = value % 1;
        return (newVal == 0.);
    }

    // get the minimal value in array:
    public static double minValue(double[] vector)
    {
        // An empty array yields NaN. Later NaN entries never win a comparison, but a NaN at index
        // 0 stays the result.
        if (vector.length == 0) return Double.NaN;

        double minVal = vector[0];
        for (double val: vector)
        {
            if (val < minVal)  minVal = val;
        }
        return minVal;
    }
    // get the maximum value in array:
    public static double maxValue(double[] vector)
    {
        // The rules match minValue: an empty array yields NaN, and only a leading NaN is returned
        // as the result.
        if (vector.length == 0) return Double.NaN;

        double maxVal = vector[0];
        for (double val: vector)
        {
            if (val > maxVal)  maxVal = val;
        }
        return maxVal;
    }




    /* Riemann integration: */

    private interface RiemannIntegrator
    {
        /**
         * Approximates the integral of integrable over [val1, val2] using N subintervals, setting
         * each sample into variable before evaluating the Tree.
         */
        double compute(int N, double val1, double val2,
                       Tree integrable, Variable variable)
                throws ComponentNotFoundException, InputParseException;
        /**
         * Supplies the J constant used in the stopping test of computeRiemannIntegral.
         */
        double getAccuracyFactor();
    }




    /**
     * Halves the step until two successive estimates agree: each round doubles N and recomputes
     * the integral from scratch, and no values are reused between rounds.
     */
    private static double computeRiemannIntegral(double val1, double val2,
                                                 Tree integrable, Variable variable)
            throws ComponentNotFoundException, InputParseException {
        // if limits are identical:
        if (val1 == val2)  return 0.;

        // get the integrator:
        RiemannIntegrator integrator = loadRiemannIntegrator();
        // The tolerance and the initial division count both come from DataBase, so their ranges
        // are set there.
        double accuracy = DataBase.getRiemannIntegralAccuracy();
        // accuracy expression: | I_nK - I_nK/2 | < |J*(I_2n - I_n)|, where
        //  I_nK is computed for n*K divisions, and J is the constant taking
        //  into account accuracy and convergence of different methods:
        //  rect = 1/3, trapez = 1/3, simpson = 1/15.
        double accuracyJFactor = integrator.getAccuracyFactor();

        // The first estimate uses the configured division count, and each loop pass then compares
        // a count with its double.
        int N1 = DataBase.getRiemannIntegralInitDivisions();
        double I1 = integrator.compute(N1, val1, val2, integrable, variable);
        int N2;
        double I2;

        do
        {
            N2 = 2 * N1;
            I2 = integrator.compute(N2, val1, val2, integrable, variable);
            // The loop stops once J*|I2 - I1| is not above the tolerance. With rectangles (J =
            // 1/3), N1 = 10 and tolerance 1e-6, estimates at 10 and 20 divisions differing by 2e-6
            // give 6.7e-7 and stop. Written as a negated greater-than, a NaN difference also stops
            // the loop.
            if (!(accuracyJFactor * Math.abs(I2 - I1) > accuracy))  break;
            I1 = I2;
            N1 = N2;
        }
        while (true);


        // The finer of the last two estimates is returned.
        return I2;
    }




    // integrators:
    private static class RiemannRectangleIntegrator implements RiemannIntegrator
    {
        RiemannRectangleIntegrator() { }
        /**
         * Midpoint rule: samples sit at the centre of each subinterval. For [0, 1] with N = 4, h =
         * 0.25 and x = 0.125, 0.375, 0.625, 0.875, and the sum of the f values is multiplied by h.
         */
        @Override
        public double compute(int N, double val1, double val2,
                              Tree integrable, Variable variable)
                throws ComponentNotFoundException, InputParseException {
            // step
            double h = (val2 - val1) / (N);
            // sum
            double S = 0;

            // x-values
            double xVal = val1 + h / 2;
            // loop
            for (int index = 0; index < N; index++)
            {
                // Each evaluation depends on the shared Variable holding xVal, so the write must
                // come before computeScalarValue.
                variable.setVariableValue(xVal);
                // compute function value:
                S += integrable.computeScalarValue();

                // update the x-value.
                xVal += h;
            }

            return S * h;
        }

        @Override
        public double getAccuracyFactor() { return 1. / 3.; }
    }
    private static class RiemannTrapeziumIntegrator implements RiemannIntegrator
    {
        RiemannTrapeziumIntegrator() { }
        /**
         * Trapezium rule: both end points get weight 1 and interior points get weight 2, and the
         * sum is multiplied by h/2; for N = 2 on [0, 1] that is (f(0) + 2 f(0.5) + f(1)) * 0.25.
         */
        @Override
        public double compute(int N, double val1, double val2,
                              Tree integrable, Variable variable)
                throws ComponentNotFoundException, InputParseException {
            // step
            double h = (val2 - val1) / (N);
            // sum
            double S;

            // first value:
            double xVal = val1;
            variable.setVariableValue(xVal);
            S = integrable.computeScalarValue();

            // loop
            for (int index = 1; index < N; index++)
            {
                // update the x-value.
                xVal += h;
                variable.setVariableValue(xVal);
                // compute function value:
                S += 2 * integrable.computeScalarValue();
            }

            // final value:
            variable.setVariableValue(val2);
            // The end point is set from val2 itself, not from the running xVal, so rounding
            // accumulated in xVal cannot shift the last sample.
            S += integrable.computeScalarValue();

            return S * h / 2.;
        }

        @Override
        public double getAccuracyFactor() { return 1. / 3.; }
    }

    private static class RiemannSimpsonIntegrator implements RiemannIntegrator
    {
        RiemannSimpsonIntegrator() { }
        /**
         * Simpson's rule: end points weigh 1, odd interior points 4 and even interior points 2,
         * and the sum is multiplied by h/3; N = 4 gives the weights 1, 4, 2, 4, 1.
         */
        @Override
        public double compute(int N1, double val1, double val2,
                              Tree integrable, Variable variable)
                throws ComponentNotFoundException, InputParseException {
            int N;
            // Simpson needs an even number of subintervals, so an odd request is rounded up, for
            // example 5 to 6.
            if (N1 % 2 == 0)
            {
                N = N1;
            }
            else
            {
                N = N1 + 1;
            }

            // step
            double h = (val2 - val1) / (N);
            // twice step:
            double h2 = 2 * h;
            // sum
            double S;

            // first value:
            double xVal = val1;
            variable.setVariableValue(xVal);
            S = integrable.computeScalarValue();

            // loop
            xVal = val1 + h;
            // The odd-index pass starts at val1 + h and strides 2h, visiting indices 1, 3, ...
            // below N.
            for (int index = 1; index < N; index += 2)
            {
                // update the x-value.
                variable.setVariableValue(xVal);
                // compute function value:
                S += 4 * integrable.computeScalarValue();

                xVal += h2;
            }

            // loop
            xVal = val1 + h2;
            // The even-index pass starts at val1 + 2h and strides 2h, visiting interior indices 2,
            // 4, ... below N, so both end points are left to the separate evaluations.
            for (int index = 2; index < N; index += 2)
            {
                // update the x-value.
                variable.setVariableValue(xVal);
                // compute function value:
                S += 2 * integrable.computeScalarValue();

                xVal += h2;
            }

            // the final value:
            variable.setVariableValue(val2);
            S += integrable.computeScalarValue();

            // The accuracy factor 1/15 below pairs with this higher-order rule, where the other
            // two integrators use 1/3.
            return S * h / 3.;
        }

        @Override
        public double getAccuracyFactor() { return 1. / 15.; }
    }

    /**
     * A new integrator object is created on each call, and it reads the method code from DataBase
     * at that moment.
     */
    private static RiemannIntegrator loadRiemannIntegrator()
    {
        int methodCode = DataBase.getRiemannIntegrationMethod();
        RiemannIntegrator integrator;
        switch (methodCode)
        {
            case RIEMANN_INTEGRATION_METHOD_RECTANGLES: // rectangles
                integrator = new RiemannRectangleIntegrator();
                break;
            case RIEMANN_INTEGRATION_METHOD_TRAPEZIUM: // trapeziums
                integrator = new RiemannTrapeziumIntegrator();
                break;
            case RIEMANN_INTEGRATION_METHOD_SIMPSON: // Simpson
                integrator = new RiemannSimpsonIntegrator();
                break;
            // Any code other than the three constants falls back to the midpoint rectangle rule.
            default: // set default
                integrator = new RiemannRectangleIntegrator();
        }

        return integrator;
    }




    /* Limits:  */

    private static double computeFunctionLimit(Tree function, Variable variable,
                                               double argument, String limitSide)
            throws ComponentNotFoundException, InputParseException {
        // Infinite calculation points are rejected up front; any finite point, and also NaN, goes
        // on to the one- or two-sided routines.
        double limitValue;

        if (argument == Double.POSITIVE_INFINITY)
        {
            throw new InputParseException("limits at +Infinity are not supported!");
        }
        else if (argument == Double.NEGATIVE_INFINITY)
        {
            throw new InputParseException("limits at -Infinity are not supported!");
        }


        // Only the exact strings l, L, r and R pick one side; the empty string passed when no side
        // was given falls through to the two-sided case.
        switch (limitSide)
        {
            case "l":
            case "L":
                // left:
                limitValue = computeLeftLimit(function, variable, argument);
                break;
            case "r":
            case "R":
                // right:
                limitValue = computeRightLimit(function, variable, argument);
                break;
            default:
                // two sides:
                limitValue = computeTwoSideLimit(function, variable, argument);
        }

        return limitValue;
    }



    private static double computeTwoSideLimit(Tree function, Variable variable,
                                              double argument)
            throws ComponentNotFoundException, InputParseException {
        // The agreement tolerance grows with the point's size: argPower = floor(log10(|a| + 1)),
        // and eps = 1e-6 * 10^(argPower - 5) once argPower exceeds 5, so a = 1e8 gives argPower 8
        // and eps 1e-3, while a = 0 keeps 1e-6.
        int argPower = (int)Math.log10(Math.abs(argument)+1);
        double eps = 1.e-06;
        if (argPower > 5)
        {
            eps *= Math.pow(10., argPower-5);
        }


        double leftLimit = computeLeftLimit(function, variable, argument);
        // A side that diverges makes the two-sided limit NaN rather than an infinity.
        if (Double.isInfinite(leftLimit)) return Double.NaN;
        double rightLimit = computeRightLimit(function, variable, argument);
        if (Double.isInfinite(rightLimit)) return Double.NaN;

        // Sides that agree within eps return their mean. A disagreement returns NaN, and so does a
        // NaN side, because any comparison with NaN is false.
        if (Math.abs(rightLimit - leftLimit) < eps)
        {
            return 0.5*(leftLimit+rightLimit);
        }
        else
        {
            return Double.NaN;
        }
    }



    /**
     * Estimates the limit from below in two stages: a slope probe at points very close to the
     * argument detects divergence, and then a Taylor expansion built from five samples further out
     * extrapolates the value at the argument.
     */
    private static double computeLeftLimit(Tree function, Variable variable,
                                           double argument)
            throws ComponentNotFoundException, InputParseException {
        // infinite derivative limit:
        double infFactor = 1.e+8;
        double factor = 1.e+4;




        // first two points:
        double dArg1 = argument - MATH.getNearestSmallerDoubleValue(argument);

        // dArg1 is one ulp below the argument, so xp1 and xp2 lie 10^4 and 2*10^4 ulps to its
        // left. At 1.0 the ulp below is 2^-53, about 1.1e-16, so xp1 is about 1 - 1.1e-12.
        double xp1 = argument - factor * dArg1;
        double xp2 = xp1 - factor * dArg1;
        double dx = xp1 - xp2;
        variable.setVariableValue(xp1);
        double funcP1 = function.computeScalarValue();
        variable.setVariableValue(xp2);
        double funcP2 = function.computeScalarValue();

        // improper binary options processing:
        if (Double.isInfinite(funcP1))
        {
            // An infinite sample at either probe point is returned as the limit itself, sign
            // included.
            return funcP1;
        }
        else if (Double.isInfinite(funcP2))
        {
            return funcP2;
        }

        // derivative:
        double deriv = (funcP1-funcP2) / dx;
        // A slope above 1e8 in magnitude between the two probes counts as divergence, and the
        // infinity returned takes the sign of the slope.
        if (Math.abs(deriv) > infFactor)
        {
            return deriv > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }

        // extrapolation:
        dArg1 = 1.e-4 * Math.pow(10., (int) Math.log10(Math.abs(argument) + 1));
        // The extrapolation step scales with the decimal size of the argument: dArg1 = 1e-4 *
        // 10^floor(log10(|a| + 1)), which is 1e-4 at a = 0 and 1e-3 at a = 50. The five samples
        // sit at a-5h, a-4h, a-3h, a-2h and a-h.
        int pointsCount = 5;
        double[] xpArray = new double[pointsCount];
        xpArray[0] = argument - pointsCount * dArg1;
        variable.setVariableValue(xpArray[0]);
        double[] funcArray = new double[pointsCount];
        funcArray[0] = function.computeScalarValue();
        for (int index = 1; index < pointsCount; index++)
        {
            xpArray[index] = xpArray[index - 1] + dArg1;
            variable.setVariableValue(xpArray[index]);
            funcArray[index] = function.computeScalarValue();
        }

        // simple derivatives computation:
        double deriv1 = computeFirstDerivative(dArg1, funcArray);
        double deriv2 = computeSecondDerivative(dArg1, funcArray);
        double deriv3 = computeThirdDerivative(dArg1, funcArray);

        // use of Taylor series:
        double[] factArray = {funcArray[2], deriv1, deriv2, deriv3};
        // The expansion is centred on the middle sample at a-3h, and a step of +3h reaches a: f(a)
        // ≈ f + 3h f' + (3h)^2 f''/2 + (3h)^3 f'''/6. A NaN from computeFirstDerivative makes the
        // whole result NaN.
        return computeTaylorExtrapolation(3*dArg1, factArray);
    }


    /**
     * This mirrors computeLeftLimit on the right side, with probes and samples placed above the
     * argument.
     */
    private static double computeRightLimit(Tree function, Variable variable,
                                            double argument)
            throws ComponentNotFoundException, InputParseException {
        // infinite derivative limit:
        double infFactor = 1.e+8;
        double factor = 1.e+4;






        // smallest possible change;
        double dArg1 = MATH.getNearestBiggerDoubleValue(argument) - argument;

        // first two points:
        double xp1 = argument + factor * dArg1;
        // Both probes lie to the right, at 10^4 and 2*10^4 ulps above the argument.
        double xp2 = xp1 + factor * dArg1;
        double dx = xp2 - xp1;
        variable.setVariableValue(xp1);
        double funcP1 = function.computeScalarValue();
        variable.setVariableValue(xp2);
        double funcP2 = function.computeScalarValue();

        // improper binary options processing:
        if (Double.isInfinite(funcP1))
        {
            // As on the left, an infinite probe value is returned as the limit.
            return funcP1;
        }
        else if (Double.isInfinite(funcP2))
        {
            return funcP2;
        }

        // derivative:
        double deriv = (funcP1-funcP2) / dx;
        // The quotient here is (f(xp1) - f(xp2)) / dx with dx positive, and a magnitude above 1e8
        // returns the infinity with that quotient's sign.
        if (Math.abs(deriv) > infFactor)
        {
            return deriv > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }

        // extrapolation:
        dArg1 = 1.e-4 *
                Math.pow(10., (int) Math.log10(Math.abs(argument) + 1));
        // The samples sit at a+h through a+5h, using the same size-scaled step h as the left side.
        int pointsCount = 5;
        double[] xpArray = new double[pointsCount];
        xpArray[0] = argument + dArg1;
        variable.setVariableValue(xpArray[0]);
        double[] funcArray = new double[pointsCount];
        funcArray[0] = function.computeScalarValue();
        for (int index = 1; index < pointsCount; index++)
        {
            xpArray[index] = xpArray[index - 1] + dArg1;
            variable.setVariableValue(xpArray[index]);
            funcArray[index] = function.computeScalarValue();
        }

        // simple derivatives computation:
        double deriv1 = computeFirstDerivative(dArg1, funcArray);
        double deriv2 = computeSecondDerivative(dArg1, funcArray);
        double deriv3 = computeThirdDerivative(dArg1, funcArray);

        // use of Taylor series:
        double[] factArray = {funcArray[2], deriv1, deriv2, deriv3};
        // The centre sample lies at a+3h, so a step of -3h brings the expansion back to a.
        return computeTaylorExtrapolation(-3*dArg1, factArray);
    }





    /* methods making numerical derivation: */

    private static double computeFirstDerivative(double h, double[] Y)
    {
        // Y holds five equally spaced samples with Y[2] at the centre. d1 is the forward
        // difference, d2 the backward difference and d3 the five-point central estimate at Y[2].
        double d1 = (Y[3] - Y[2]) / h;
        double d2 = (Y[2] - Y[1]) / h;
        double d3 = (Y[0] - 8 * Y[1] + 8 * Y[3] - Y[4]) / (12 * h);
        // d3 is accepted only if the forward difference differs from both the backward one and d3
        // by less than 1000*h; with h = 1e-4 that bound is 0.1. A kink or a jump therefore yields
        // NaN.
        if (Math.abs(d1-d2) < 1.e+03*h && Math.abs(d1-d3) < 1.e+03 * h)
        {
            return d3;
        }
        else
        {
            // error
            return Double.NaN;
        }
    }

    private static double computeSecondDerivative(double h, double[] Y)
    {
        // This is the five-point central second difference at Y[2], scaled by 12h^2.
        return (-Y[0] + 16 * Y[1] - 30 * Y[2] + 16 * Y[3] - Y[4]) / (12 * h * h);
    }

    private static double computeThirdDerivative(double h, double[] Y)
    {
        // This is the central third difference at Y[2], (Y4 - 2 Y3 + 2 Y1 - Y0) / (2h^3); Y[2]
        // itself carries no weight.
        return (-Y[0] +  2 * Y[1]                - 2 * Y[3] + Y[4]) / (2 * h * h * h);
    }

    private static double computeFourthDerivative(double h, double[] Y)
    {
        // This is the fifth-row binomial difference 1, -4, 6, -4, 1 divided by h^4.
        return (Y[0] -  4 * Y[1] + 6 * Y[2] -  4 * Y[3] + Y[4]) / (h * h * h * h);
    }




    /* Taylor series: */

    private static double computeTaylorExtrapolation(double argument,
                                                     double[] derivatives)
    {
        // order of the series:
        int power = derivatives.length - 1;
        // argument powers:
        double[] argArray = new double[power];
        // derivatives[0] is the function value and derivatives[k] the k-th derivative, so at least
        // two entries are needed. argArray[i] holds argument^(i+1) and factArray[i] holds (i+1)!.
        argArray[0] = argument;
        // factorials:
        int[] factArray = new int[power];
        factArray[0] = 1;

        // increment arrays:
        for (int index = 1; index < power; index++)
        {
            argArray[index] = argArray[index - 1] * argument;
            factArray[index] = factArray[index - 1] * (index + 1);
        }

        // first element is needed:
        double res = derivatives[0];
        for (int index = 0; index < power; index++)
        {
            // With four entries {f, f', f'', f'''} and step d this sums f + f' d + f'' d^2/2 +
            // f''' d^3/6; the factorials are ints, exact only while (i+1)! stays within int range.
            res += derivatives[index + 1] * argArray[index] / factArray[index];
        }

        return res;
    }




    /* polynomial approximation */

    // computes the coefficients of the least-squares polynomial approximation,
    // highest power first: P_N = C[0] * X^N + ... + C[N-1]*X + C[N]
    private static double[] computePolynomialApproximationLS(
            double[] X, double[] Y, int order)
            throws ComponentNotFoundException, InputParseException {
        // Builds and solves the least-squares normal equations C * A = B for the coefficients,
        // then reverses them. Y must have at least X.length entries, and at least order + 1 points
        // are required.
        int pointsCount = X.length;

        if (pointsCount < order + 1)
            throw new InputParseException("Not enough points for " +
                    "approximation of " + order + "-th order!");

        // raw array:
        // t01 ∑ xi; ...; t0(2N-1) ∑ xi^(2N-1):
        double[][] tempApprCVectors = new double[2 * order][];
        // rows creation:
        for (int i = 0; i < 2 * order; i++)
        {
            // Row k ends up holding X[j]^(k+1) for each point, and its extra last slot collects
            // that row's sum.
            tempApprCVectors[i] = new double[pointsCount + 1];
        }

        // first vector, F.e. tempApprCVectors[0]:
        System.arraycopy(X, 0, tempApprCVectors[0], 0, X.length);
        // other vectors, F.e. tempApprCVectors[1] = tempApprCVectors[0] * X:
        for (int vector_i = 1; vector_i < 2 * order; vector_i++)
        {
            // Each row is X multiplied element-wise by the row before it, so row 1 holds x^2, row
            // 2 holds x^3, and so on up to x^(2*order).
            System.arraycopy(X, 0, tempApprCVectors[vector_i], 0, X.length);
            for (int point_j = 0; point_j < pointsCount; point_j++)
            {
                // multiply the vector elements:
                tempApprCVectors[vector_i][point_j] *=
                        tempApprCVectors[vector_i - 1][point_j];
            }
        }

        // the last column is the sum of elements in the row:
        for (int vector_i = 0; vector_i < 2 * order; vector_i++)
        {
            for (int point_j = 0; point_j < pointsCount; point_j++)
            {
                // The sum lands in the extra column, so tempApprCVectors[k][pointsCount] becomes Σ
                // x^(k+1).
                tempApprCVectors[vector_i][pointsCount] +=
                        tempApprCVectors[vector_i][point_j];
            }
        }

        // C matrix:
        double[][] C = new double[order + 1][];
        for (int i = 0; i < order + 1; i++)
        {
            C[i] = new double[order + 1];
        }

        // C[0][0] = points count; else C[i][j] = tempA[i+j-1] sum:
        for (int i = 0; i < order + 1; i++)
        {
            for (int j = 0; j < order + 1; j++)
            {
                // C[i][j] = Σ x^(i+j), with Σ x^0 taken as the point count. For order 1, C = [[n,
                // Σx], [Σx, Σx^2]].
                if (i == 0 && j == 0)
                    C[i][j] = pointsCount;
                else
                    C[i][j] = tempApprCVectors[i + j - 1][pointsCount];
            }
        }


        // B vector:
        double[] B = new double[order + 1];
        // B[0]:
        for (double y : Y)
        {
            // B[i] = Σ y * x^i, so order 1 gives B = [Σy, Σxy].
            B[0] += y;
        }
        // B[i+1]:
        for (int i = 1; i < order + 1; i++)
        {
            for (int j = 0; j < pointsCount; j++)
            {
                B[i] += Y[j] * tempApprCVectors[i - 1][j];
            }
        }

        // A[N-1] vector:  C^-1 x B
        // create a data array for Matrix_C and inverse it:
        double[] C_Data = new double[(order + 1) * (order + 1)];
        for (int i = 0; i < order + 1; i++)
        {
            // Rows are copied back to back into row-major order, the layout handed to the
            // ArrayData constructor below.
            System.arraycopy(C[i], 0, C_Data, i * (order + 1), (order + 1));
        }
        int[] C_size = {order + 1, order + 1};
        ArrayData C_matr = new ArrayData(C_size, C_Data);
        // Solving goes through the explicit inverse and a matrix product; the solution comes out
        // with the constant term first.
        C_matr = ArrayData.inverseMatrix(C_matr);

        int[] B_size = {order + 1, 1};
        ArrayData B_vector = new ArrayData(B_size, B);

        // A:
        ArrayData A = ArrayData.computeMatrixProduct(C_matr, B_vector);

        // the most important part:
        return reverseVectorData(A.getData());
    }

    /**
     * Expects coefficients with the highest power first, as computePolynomialApproximationLS
     * returns them. For C = {2, 3, 1}, meaning 2x^2 + 3x + 1, at x = 2 the powers are {2, 4} and
     * the result is 1 + 3*2 + 2*4 = 15.
     */
    private static double computePolynomialValue(double value, double[] C)
    {
        int order = C.length - 1;
        // the value:
        if (order == 0)
            return C[0];

        double[] varPowers = new double[order];
        varPowers[0] = value;
        for (int i = 1; i < order; i++)
        {
            varPowers[i] = varPowers[i - 1] * value;
        }

        // The sum starts from the constant term, and varPowers[i] = value^(i+1) multiplies C[order
        // - 1 - i].
        double res = C[order];
        for (int i = 0; i < order; i++)
        {
            res += C[order - 1 - i] * varPowers[i];
        }

        return res;
    }

    /**
     * Returns a new array in reverse order and leaves the input untouched; an empty input gives an
     * empty array.
     */
    private static double[] reverseVectorData(double[] data)
    {
        double[] res = new double[data.length];
        int N = data.length - 1;

        for (int i = 0; i <= N; i++)
        {
            res[i] = data[N - i];
        }

        return res;
    }


    // caution: number will become negative!!
    private static double getNearestSmallerDoubleValue(double value)
    {
        // Steps to the adjacent double below value by adjusting the raw bits. Positive values
        // decrement the bits, shrinking the magnitude; negative values increment them, growing the
        // magnitude; +0.0 and -0.0 both reach the smallest negative subnormal. For 1.0 the result
        // is 1 - 2^-53.
        long lValue = Double.doubleToLongBits(value);
        if (lValue == 0)
            return Double.longBitsToDouble(0x8000000000000001L);
        else if (lValue > 0)
            return Double.longBitsToDouble(lValue - 1);
        else
            return Double.longBitsToDouble(lValue + 1);
    }

    // caution: 0 can switch to -0 and vice versa
    private static double getNearestBiggerDoubleValue(double value)
    {
        // Mirrors the method above: non-negative bit patterns are incremented, negative ones are
        // decremented toward zero, and the smallest negative subnormal maps straight to +0.0. For
        // 1.0 the result is 1 + 2^-52.
        long lValue = Double.doubleToLongBits(value);
        if (lValue == 0x8000000000000001L)
            return 0.;
        else if (lValue >= 0)
            return Double.longBitsToDouble(lValue + 1);
        else
            return Double.longBitsToDouble(lValue - 1);
    }

}
