/*
 * Holds one parsed expression and evaluates and lays it out: an arithmetic level, an optional
 * condition, and an optional trailing post-script tree. parse reads from the shared Input line and
 * position, and the level parser reports an "if" or a comment by throwing InputParseException,
 * which switches to parsing the condition or the post-script. On first evaluation the level or
 * condition is flattened into operand arrays plus target/action/subject instruction triples
 * gathered through addAction. Each later evaluation reruns those instructions over a value array.
 * Sizing and drawing place the condition after the level, behind an " if:" label.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.ArrayData;
import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.SpecialFunction;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.ComponentNotFoundException;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.LinkedList;

public class Tree {

// operator types used by parser and 'linear' expression units:

    static final int ADD = 1;
    /**
     * Arithmetic opcodes run by computeScalarValue: each applies value[subject] to value[target],
     * except INVERSE_SIGN, which only negates value[target].
     */
    static final int SUBTRACT = 2;
    static final int INVERSE_SIGN = 3;
    static final int MULTIPLY = 4;
    static final int DIVIDE = 5;
    static final int RAISE_TO_A_POWER = 6;
   
// logic operators:    
    
    static final int SET_VALUE_TRUE = 11;
    /**
     * Logic opcodes run by computeBooleanValue: the COMPARE_GREATER to COMPARE_NOT_EQUAL codes
     * compare real cell values, while AND, OR and NEGATE combine boolean cell results; any other
     * code hits default and does nothing.
     */
    static final int SET_BOOLEAN_VALUE = 12;

    static final int COMPARE_GREATER = 13;
    static final int COMPARE_GREATER_OR_EQUAL = 14;
    static final int COMPARE_LESS = 15;
    static final int COMPARE_LESS_OR_EQUAL = 16;
    static final int COMPARE_IS_EQUAL = 17;
    static final int COMPARE_NOT_EQUAL = 18;
    static final int COMPARE_AND = 19;
    static final int COMPARE_OR = 20;
    static final int NEGATE= 21;
    
    public boolean isValid;
    /**
     * When set, getTextResult evaluates through computeGenericValue instead of computeScalarValue.
     */
    public boolean containsNonScalarData ;
    public boolean containsAbstractArrays;
    /**
     * Set by parse when the comment part is a lone "%" token.
     */
    public boolean containsPercentPostScript;
    
    private Level baseLevel;
    private Logic_LEVEL baseLogic ;   
    /**
     * Tree parsed from the text after a comment marker, with conditions disallowed; it is sized
     * and drawn separately at font size 1.
     */
    private Tree postScript;

    /**
     * Scratch lists filled while baseLevel or baseLogic decompose themselves against this tree,
     * then copied into the arrays below and cleared. Target, Action and Subject are shared by both
     * decompositions, so clearing after each keeps one's triples out of the other.
     */
    protected   LinkedList<Operand> Factors;
    protected   LinkedList<Integer> Target, Action, Subject;
    protected   LinkedList<Logic_Unit> Cells;
    protected   LinkedList<Boolean> IsBoolean;
    /**
     * Flattened level program: index i of the three arrays forms one instruction (target slot,
     * opcode, subject slot).
     */
    private     int action[], target[], subject[];
    /**
     * Flattened condition program, laid out like the level arrays but indexing cell slots.
     */
    private     int actionB[], targetB[], subjectB[];
    /**
     * One slot per factor, reused as the accumulator for intermediate results; the level result
     * ends in slot 0.
     */
    private    double[] value; 
    private    double[] value_R;
    /**
     * value_R holds real values of comparison cells and value_B holds per-cell boolean results,
     * both indexed like cells.
     */
    private    boolean[] value_B;
    private    Operand factors[];
    private    Logic_Unit [] cells;
    /**
     * True where a factor is non-empty; empty factors start each evaluation at 0.
     */
    private    boolean [] single_factor;
    private    boolean [] isBoolean;    
    /**
     * These flags record that decompose or decomposeLogic has run, so later evaluations reuse the
     * arrays without rebuilding them.
     */
    private     boolean    isOptimized;
    private     boolean    isLogicOptimized;
    
    public Tree() {
        init();
    }

    private void init() {
        isOptimized = false;
        isLogicOptimized = false;
        Factors = new LinkedList();	
        Cells = new LinkedList();	
        IsBoolean = new LinkedList();	
        Target = new LinkedList();  
        Action = new LinkedList();
        Subject = new LinkedList();
    }

    /**
     * Empty only when neither a level nor a condition has been built.
     */
    public boolean isEmpty(){
        return baseLevel ==null && baseLogic ==null;
    }
	
    /**
     * Returns null when there is no level. Otherwise it returns cloneData() of the level result,
     * zeroed when a condition exists and does not hold, as in computeScalarValue.
     */
    public ArrayData computeGenericValue() throws ComponentNotFoundException, InputParseException{
        
        ArrayData val = null;
        if (baseLevel != null){
            val = baseLevel.computeGenericValue();
            val=val.cloneData();
            // The first computeBooleanValue call here also flattens the condition. A false
            // condition scales the result by 0.0 instead of returning null.
            if (baseLogic != null && !computeBooleanValue())
                val = ArrayData.scaleData(0.0, val);
        }
        
        return val; 
    }
    
    /**
     * Flattens baseLevel into factors and instruction arrays; only meaningful once, since the
     * scratch lists are emptied afterwards.
     */
    private void decompose(){
        if (baseLevel != null){        
         baseLevel.decompose();

         factors = Factors.toArray(new Operand[Factors.size()] );
         value =new double[factors.length]; // result values of atomic item
         single_factor = new boolean [factors.length];
     	
            for(int x=0; x < factors.length; x++ ){
                // A factor counts as usable only if it is not empty; see single_factor.
                single_factor[x] = !factors[x].isEmpty();
            }
         target = new int[Target.size()];
         action= new int[Action.size()];
         subject= new int[Subject.size()];

            // Target.size() bounds all three copies, which holds because addAction always appends
            // to the three lists together.
            for(int x=0; x < Target.size(); x++ ){
                target[x] = Target.get(x).intValue();
                action[x] = Action.get(x).intValue();
                subject[x]= Subject.get(x).intValue();
            }

            // Clearing here leaves the shared lists empty for decomposeLogic.
            Factors.clear();
            Target.clear();
            Action.clear();
            Subject.clear();
        }
   
    }
    
    /**
     * Appends one instruction triple; called during decomposition, with slot indices into value or
     * cell arrays.
     */
    void addAction(int target, int action,int subject){
        Target.addLast(target);
        Action.addLast(action);
        Subject.addLast(subject);
        
    }        
    
    /**
     * Evaluates the level as a double: it fills one slot per factor, then runs the instruction
     * list in order, mutating slots in place.
     */
    public double computeScalarValue ()
        throws ComponentNotFoundException ,InputParseException
    {	
        double value_Result = 0.0;
                
        // Decomposition happens lazily on the first evaluation and is reused afterwards.
        if (!isOptimized){
            decompose();        
            isOptimized = true;
        }
        
        int x, length = factors.length;
        // Every slot is refilled on each call, so leftovers from a previous run never leak into
        // this one.
        for(x=0; x < length; x++ ){
            if (single_factor[x])
                value[x] = factors[x].computeScalarValue();
            else{            
                value[x] =0;
            }
        }
	
        // Example: slot values {2,3,4} with instructions (1,MULTIPLY,2) then (0,ADD,1) give
        // {2,12,4}, then {14,12,4}, so 14 is read from slot 0.
        length = action.length;
        for(x=0; x < length; x++ )
            switch (action[x]) {
                case ADD: 	
                    value[target[x]] += value[subject[x]];
                    break;
                case SUBTRACT : 	
                    value[target[x]] -= value[subject[x]];
                    break;
                case INVERSE_SIGN	: 	
                    value[target[x]] *= -1;
                    break;
                case MULTIPLY	: 	
                    value[target[x]] *= value[subject[x]];
                    break;
                case DIVIDE	: 	
                    value[target[x]] /= value[subject[x]];
                    break;
                case RAISE_TO_A_POWER	: 	
                    value[target[x]] = Math.pow(value[target[x]], value[subject[x]] );				
                    break;
                default:	
                    break;
                }

        // level result is returned only if there is no condition or the condition holds
        if (baseLogic == null || computeBooleanValue())
            value_Result = value[0];
        
        return value_Result;
	}

    /**
     * Flattens baseLogic into cells, their boolean flags and the B instruction arrays, then clears
     * the shared lists.
     */
    private void decomposeLogic () throws InputParseException{
        if (baseLogic != null){        
            baseLogic.decomposeLogic();
            cells = Cells.toArray(new Logic_Unit[Cells.size()] );
            value_R = new double [cells.length];
            value_B = new boolean [cells.length];
            isBoolean = new boolean [cells.length];
     	
            for(int x=0; x < cells.length; x++ ){
                isBoolean[x] = IsBoolean.get(x);
            }
            targetB = new int [Target.size()];
            actionB = new int [Action.size()];
            subjectB = new int [Subject.size()];

            // The loop relies on the three lists having equal length, as addAction guarantees.
            for(int x=0; x < Target.size(); x++ ){
                targetB[x] = Target.get(x);
                actionB[x] = Action.get(x);
                subjectB[x]= Subject.get(x).intValue();
            }

            Cells.clear();
            IsBoolean.clear();
            Target.clear();
            Action.clear();
            Subject.clear();
        }    
    }
    
    /**
     * Evaluates the condition: it computes real values for non-boolean cells, then runs the logic
     * instructions in order.
     */
    public boolean computeBooleanValue()
            throws ComponentNotFoundException ,InputParseException{

        if (!isLogicOptimized){
            decomposeLogic();        
            isLogicOptimized = true;
        }    
    
        int x;
        // Only non-boolean cells get a real value, read from their Operand; these cells must be
        // Logic_GR instances for the cast to succeed.
        for(x=0; x < cells.length; x++ )
            if (!isBoolean[x])
                value_R[x] = ((Logic_GR)cells[x]).Operand.computeScalarValue();
	
        // Example: value_R {5,3} with instruction (0,COMPARE_GREATER,1) sets value_B[0] = 5>3 =
        // true.
        for(x=0; x < actionB.length; x++ )
            switch (actionB[x]) {
                case SET_VALUE_TRUE: 	
                   value_B[targetB[x]] = true;
                    break;
                case SET_BOOLEAN_VALUE : 	
                   value_B[targetB[x]] = value_B[subjectB[x]];
                    break;
                case COMPARE_GREATER 	: 	
                   value_B[targetB[x]] = value_R[targetB[x]]>value_R[subjectB[x]];
                    break;
                case COMPARE_GREATER_OR_EQUAL	: 	
                   value_B[targetB[x]] = value_R[targetB[x]]>=value_R[subjectB[x]];
                    break;
                case COMPARE_LESS : 	
                   value_B[targetB[x]] = value_R[targetB[x]]<value_R[subjectB[x]];
                    break;
                case COMPARE_LESS_OR_EQUAL	: 	
                   value_B[targetB[x]] = value_R[targetB[x]]<=value_R[subjectB[x]];
                    break;
                case COMPARE_IS_EQUAL 	: 	
                   value_B[targetB[x]] = value_R[targetB[x]]==value_R[subjectB[x]];
                    break;
                case COMPARE_NOT_EQUAL 	: 	
                   value_B[targetB[x]] = value_R[targetB[x]]!=value_R[subjectB[x]];
                    break;
                case COMPARE_AND 	: 	
                   value_B[targetB[x]] = value_B[targetB[x]]&&value_B[subjectB[x]];
                    break;
                case COMPARE_OR 	: 	
                   value_B[targetB[x]] = value_B[targetB[x]]||value_B[subjectB[x]];
                    break;    
                case NEGATE : 
                   value_B[targetB[x]] = !value_B[targetB[x]];
                    break;     
                    
                default:	
                    break;
            }
        
        // The condition result is the boolean in the target slot of the last instruction.
        return value_B[targetB[actionB.length-1]];
    }
	
    // type 1..3: level sizes, 4..6: logic sizes, 7: full width, 8: full height, 9: upper height
    public float getSize(int fontSize,int type){
        
        // Indexed by type-1, as the comment above describes; slots left at 0 stand for a missing
        // level or condition.
        float[] s_main = new float[9];
        
        float s_logic =0, s_level=0;
                
        if (baseLevel != null) {
            // Types 1 to 3 return the level's own size directly, while types 4 to 6 map to the
            // condition's types 1 to 3.
            if (type==1 || type==2 || type==3)                               // .. return level value
                return baseLevel.getSize (fontSize,type);

             s_main[0] = baseLevel.getSize(fontSize,1);
             s_main[1] = baseLevel.getSize(fontSize,2);
             s_main[2] = baseLevel.getSize(fontSize,3);
            
             s_level += s_main[0]; 
        }
        
        if (baseLogic != null) {
            if (type==4 || type==5 || type==6)                               // .. return logic value
                return baseLogic.getSize (fontSize,type-3);

             s_main[3] = baseLogic.getSize(fontSize,1);
             s_main[4] = baseLogic.getSize(fontSize,2);
             s_main[5] = baseLogic.getSize(fontSize,3);

            // The gap before the condition is five units of font metric 1, the same offset
            // getPrimitives uses to place the condition.
            float s_if=5*DataBase.getFontMetrics(1, fontSize);
            s_logic += s_main[3] + s_if;
        }

        s_main[6] = s_level+s_logic;

        // hMax is the larger upper height, and hMin the larger part below it. Example: a level of
        // height 20 and upper 12 with a condition of height 18 and upper 8 gives hMax 12, hMin
        // max(8,10)=10, full height 22.
        float hMax =Math.max(s_main[2], s_main[5])		;
        float hMin =Math.max(s_main[1] -s_main[2],  s_main[4]-s_main[5])		;                      
            
        s_main[7] = hMax + hMin;
        s_main[8]= hMax;
             
        return s_main[type-1];
    }

    /**
     * Returns 0 without a post-script; otherwise it sizes the post-script at font size 1.
     */
    public float getPostScriptSize (int type)
    {       
        float s=0;
        
        if (postScript != null)
            s = postScript.getSize(1,type);
        
        return s;
    }

    
    /**
     * Draws the level at X0, and if there is a condition, adds the " if:" label at the level's
     * right edge, raised by half of font metric 2, followed by the condition five metric units
     * further right.
     */
    public LinkedList<GraphicUnit> getPrimitives (int fontSize,float X0, float Yn){

        LinkedList<GraphicUnit>  primitives = new LinkedList();
                                                          
        if (baseLevel != null){
            float s_if=DataBase.getFontMetrics(1, fontSize);
            float h=     DataBase.getFontMetrics(2, fontSize);
    
            float s_level=baseLevel.getSize(fontSize,1);
            primitives.addAll(baseLevel.getLevelPrimitives(fontSize,X0, Yn));

            if (withCondition()){
                primitives.add(new GraphicUnit(" if:", fontSize,X0+s_level ,Yn + h/2.0f,107));
                primitives.addAll(baseLogic.getLevelPrimitives(fontSize,X0+s_level+5*s_if,Yn));
            }
        }
        
        return primitives;
    }
    
    public LinkedList<GraphicUnit> getPostScriptPrimitives(float X0, float Yn){
   
        LinkedList<GraphicUnit>  primitives = new LinkedList();
                                                          
        if (postScript != null)
            primitives.addAll(postScript.getPrimitives(1,X0, Yn));
    
    return primitives;
    }
    
    /**
     * Both parts must exist; a condition alone does not count.
     */
    public boolean withCondition(){
        return baseLevel != null && baseLogic != null;
    }
        
    /**
     * Requires baseLevel, which parse or setSpecificContent builds.
     */
    public boolean isSimple(){        
        return baseLevel.isSimple();
    }
    
    public boolean isStaticValue() {
        // Static only if the level is a single factor that reports itself static.
        return isSimple() && baseLevel.baseTerm.baseFactor.isStaticValue();
    }

    public boolean hasPostScript(){
        return postScript != null;
    }
 
    /**
     * Formats the scalar result: there is no text without a level, a message for non-scalar
     * results, and "undefined" for NaN or any evaluation exception.
     */
    public String getTextResult(){
        
     String s="";
    
    if (baseLevel == null)
        s="";
    else 
        try {
            double res;
                    
            if (containsNonScalarData){ 
                ArrayData val = computeGenericValue();
                // Dimension 0 marks a scalar; its value is element 0 of the data.
                if (val.getDimension()!=0) return "result is not a scalar!";
                            else res =val.getData()[0];
            }
            else
                res = computeScalarValue();
        

            if (Double.isNaN(res))
                s="undefined"; 
            else{
                s = DataBase.getStringResult(res);
            }
        } catch (ComponentNotFoundException e) {
            s="undefined"; 
        } catch (InputParseException ex) {
            s="undefined"; 
        }
    return s;
    }
    
    /**
     * Returns the lone component of a simple level, or null; the flag is passed through to
     * getSimpleComponent.
     */
    public Operand getSimpleEntity(boolean all){
        
        Operand  res = null;
        
        if (isSimple())
            res = baseLevel.baseTerm.baseFactor.getSimpleComponent(all);
	
    return res;
    }

    /**
     * Returns the simple entity's component only if it is a Variable.
     */
    public Variable getSimpleVariable(){
        
        Variable variable = null;

        Operand op = getSimpleEntity(true);

        if (op!=null)
         if (op.getComponent() instanceof Variable)
                variable = (Variable) op.getComponent();
        
    return variable;
    
    }

    /**
     * A Vector counts only if the operand carries no arguments, even when allowArguments lets the
     * lookup find one.
     */
    public Vector getSimpleVector(boolean allowArguments){
        
        Vector vector = null;

        Operand op = getSimpleEntity(allowArguments);
        
        if (op!=null)
        if (op.getComponent() instanceof Vector)
        if (op.getArguments().isEmpty() ) vector = (Vector) op.getComponent();
        
    return vector;
    
    }

    /**
     * True only when the expression is a single SpecialFunction that reports itself as an ODE
     * solver.
     */
    public boolean isOdeSolver(){
        boolean res = false;
        
        Operand op = getSimpleEntity(false);
        
        if (op!=null)
        if (op.getComponent() instanceof SpecialFunction)
         res = ((SpecialFunction)op.getComponent()).isOdeSolver();
    
        return res;    
    } 
    
    /**
     * Points the shared Input state at the new text from its start, so any parse in progress
     * elsewhere loses its position.
     */
    public void parse(String input, boolean isConditionAllowed) 
        throws InputParseException{
    
        Input.Line=input;
        Input.Position = 0;
        parse(isConditionAllowed);

    }
	
    /**
     * Parses from the current Input position; an exception from the level parser marks where a
     * condition or comment begins.
     */
    void parse(boolean isConditionAllowed) throws InputParseException{
	
        baseLevel = new Level(this,null);
        
        try {
         baseLevel.parseLevel();
        } catch (InputParseException err) {
            // An "if" hands the rest of the line to the condition parser, with breaker 0 meaning
            // it may run to the end.
            if (err.getKey() == Input.IF_STATEMENT ){
                if (isConditionAllowed ) 
                    parseLogic(0);
                else 
                   throw new InputParseException("Condition not allowed here.");
            }else if (err.getKey() == Input.COMMENT_STATEMENT){

                        Token next = Input.getToken();
                        // A "%" is accepted only as the final token; anything else after the
                        // comment marker is parsed as a post-script tree.
                        if (next.type == Input.PERCENT)
                            if (next.isLast)
                                containsPercentPostScript = true;
                            else 
                                throw new InputParseException("No token after \"%\" sign required!");
                        else{
                           // The peeked token is pushed back so the post-script parse starts with
                           // it.
                           Input.resetLastToken();
                           
                           postScript = new Tree();
                           postScript.parse(false);
                           postScript.validate (null,true);
                        }
                
            }
               else        
                throw err;                    
        }
            
    }
        

    /**
     * A non-zero breaker is the key of the exception expected to end the condition, such as a
     * closing sign. A normal finish with a breaker set, or an exception with any other key,
     * becomes a missing-parenthesis error.
     */
    public void parseLogic(int breaker)	throws InputParseException
    {
        baseLogic = new Logic_LEVEL(this,false);
        
        try {
         baseLogic.parseLogic();  
         if (breaker != 0)
          throw new InputParseException(ERR.MISSING_CLOSING_PARENTHESIS); //alternative stop-sign!
        } catch (InputParseException err) {
               if (err.getKey() != breaker)
                    throw new InputParseException(ERR.MISSING_CLOSING_PARENTHESIS);
        }
    }

    public boolean validate(MathUnit unit) throws InputParseException{
       return (validate(unit,false));
    }
    
    /**
     * Validates the level, then the condition; a trial evaluation of the condition turns a
     * ComponentNotFoundException into invalid.
     */
    public boolean validate(MathUnit unit, boolean isFactorOfUnnamedEquation) throws InputParseException{
        
    isValid = true;
    
    if (baseLevel != null)
     isValid = baseLevel.validateLevel(unit,isFactorOfUnnamedEquation);
    
    if (baseLogic != null){
       isValid &= baseLogic.validateLevel(unit);
       // This call also performs the one-time decomposition of the condition.
       try{
         computeBooleanValue();
       } catch (ComponentNotFoundException err){
         isValid = false;
         }
    }

    return isValid;
    }
    
     /**
      * Builds the level from a unit and argument list instead of parsing text.
      */
     public void setSpecificContent(MathUnit unit, LinkedList<Variable> argumentList) {
	   	   
         baseLevel = new Level(this,null);
         baseLevel.setSpecificContent(unit,argumentList);
        
    }   
    
    
    /**
     * Draws only the condition, starting at X0, with no level or " if:" label.
     */
    public LinkedList <GraphicUnit> getLogicPrimitives(int fontSize,float X0, float Yn){
   
        LinkedList<GraphicUnit>  primitives = new LinkedList();
                                                          
 
        if (baseLogic != null){
            primitives.addAll(baseLogic.getLevelPrimitives(fontSize,X0, Yn));
        }
        
    return primitives;
    
    }
    
}
