/*
 * Parses a rule-set XML file and adds one Rule per rule element to the given rule base, its
 * conditions and consequence being BeanShell scripts. All scripts of one load share an
 * interpreter, and each evaluation first binds the tuple's values as variables. A condition must
 * give a Boolean, and any evaluation error becomes an IllegalStateException naming the rule.
 */
package org.ixdarix.semantic.java;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.ixdarix.Rule;
import org.ixdarix.RuleBase;
import org.ixdarix.WorkingMemory;
import org.ixdarix.reteoo.ReteTuple;
import org.ixdarix.spi.Condition;
import org.ixdarix.spi.Consequence;
import org.ixdarix.spi.Declaration;

/**
 * Reads a rule-set XML file into a RuleBase. Conditions and consequences are BeanShell, run on the
 * interpreter in the attribute "org.ixdarix.semantic.java.bsh.Interpreter".
 */
public final class RuleLoader
{
  /**
   * A condition or consequence. Each run gets a fresh child namespace of the interpreter's own,
   * holding the declarations by name, so nothing is left behind there.
   */
  private static final class Script implements Condition, Consequence
  {
    private final Interpreter interp;
    private final String rule;
    private final List<Declaration> declarations;
    private final String text;

    Script
    ( final Interpreter interp,
      final String rule,
      final List<Declaration> declarations,
      final String text
    )
    {
      this.interp = interp;
      this.rule = rule;
      this.declarations = declarations;
      this.text = text;
      return;
    }

    private Object eval( final ReteTuple tuple, final WorkingMemory memory )
    {
      // Names not bound in the child are looked up in its parent, the interpreter's namespace.
      final NameSpace ns = new NameSpace(this.interp.getNameSpace(), this.rule);
      try
      {
        for (final Declaration decl : this.declarations)
        {
          final Object value = tuple.get(decl);
          // A null fact is bound as BeanShell's null, so the variable exists with the value null.
          ns.setVariable(decl.identifier, (null == value) ? Primitive.NULL : value, false);
        }
        // Conditions pass a null memory, so only consequences can reach the memory to change
        // facts.
        if (null != memory) ns.setVariable("memory", memory, false);
        return this.interp.eval(this.text, ns);
      }
      catch (EvalError | UtilEvalError ever)
      {
        throw new IllegalStateException("Rule `"+this.rule+"': "+ever.getMessage(), ever);
      }
    }

    public boolean isAllowed( final ReteTuple tuple )
    {
      final Object value = this.eval(tuple, null);
      // For example, condition x with x bound to the string "yes" gives a String and fails here.
      if (! (value instanceof Boolean))
        throw new IllegalStateException("Rule `"+this.rule+"': condition `"+this.text
          +"' gives no boolean.");
      return ((Boolean) value).booleanValue();
    }

    public void invoke( final ReteTuple tuple, final WorkingMemory memory )
    {
      this.eval(tuple, memory);
      return;
    }

    public String toString() { return this.text; }
  }

  public static void load( final RuleBase rules, final File file ) throws Exception
  {
    Interpreter interp = (Interpreter) rules.getAttribute("org.ixdarix.semantic.java.bsh.Interpreter");
    // Without the attribute, a new interpreter serves this call alone and is not stored, so
    // separate loads share no variables.
    if (null == interp) interp = new Interpreter();
    // getElementsByTagName searches all descendants, so rule elements at any depth are read, and
    // likewise the parameters, conditions and consequences within each rule.
    final NodeList rulel = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
      .getDocumentElement().getElementsByTagName("rule");
    for (int rr = 0; rr < rulel.getLength(); rr++)
    {
      final Element rule = (Element) rulel.item(rr);
      final String name = rule.getAttribute("name");
      final NodeList paraml = rule.getElementsByTagName("parameter");
      final NodeList conditionl = rule.getElementsByTagName("condition");
      final NodeList consequencel = rule.getElementsByTagName("consequence");
      // A rule with no parameter, or with no consequence or several, fails here before its nodes
      // exist; rules read earlier stay added.
      if ( (0 == paraml.getLength()) || (1 != consequencel.getLength()) )
        throw new IllegalArgumentException("Rule `"+name
          +"' needs one or more parameters and one consequence.");
      final List<Declaration> declarations = new ArrayList<Declaration>();
      for (int cc = 0; cc < paraml.getLength(); cc++)
        declarations.add(new Declaration(((Element) paraml.item(cc)).getAttribute("identifier")));
      final List<Condition> conditions = new ArrayList<Condition>();
      for (int cc = 0; cc < conditionl.getLength(); cc++)
        conditions.add(new Script(interp, name, declarations,
          conditionl.item(cc).getTextContent().trim()));
      rules.addRule(new Rule(name, declarations, conditions,
        new Script(interp, name, declarations, consequencel.item(0).getTextContent().trim())));
    }
    return;
  }
}
