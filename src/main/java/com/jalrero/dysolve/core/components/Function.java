/*
 * Base for function units; toString shows the name followed by empty parentheses.
 */
package com.jalrero.dysolve.core.components;

public abstract class  Function extends MathUnit {
            
           public String toString(){
                   // default means no parameters.
                   return (getName() + "()");
           }
}
