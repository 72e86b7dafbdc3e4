/*
 * Compiles each added rule into a node chain and indexes the chain's entry nodes by fact name, so
 * working memories created here can notify those nodes when a fact is asserted or retracted.
 * Attributes carry settings such as the loader's interpreter. The debug flag decides whether
 * memories report chain steps.
 */
package org.ixdarix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixdarix.reteoo.ConditionNode;
import org.ixdarix.reteoo.ParameterNode;
import org.ixdarix.reteoo.TerminalNode;
import org.ixdarix.reteoo.TupleSink;
import org.ixdarix.spi.Condition;
import org.ixdarix.spi.Declaration;

/**
 * The rules' networks and named attributes. Only a debug rule base lets its working memories
 * report chain steps.
 */
public final class RuleBase
{
  final boolean debug;
  private final Map<String,Object> attributes = new HashMap<String,Object>();
  // The parameter nodes of all rules, by the name of the fact they bind.
  private final Map<String,List<ParameterNode>> parameters = new HashMap<String,List<ParameterNode>>();

  public RuleBase( final boolean debug )
  {
    this.debug = debug;
    return;
  }

  public void setAttribute( final String name, final Object value )
  {
    this.attributes.put(name, value);
    return;
  }

  public Object getAttribute( final String name ) { return this.attributes.get(name); }

  /**
   * A parameter node for each declaration, feeding a chain of condition nodes that ends in a
   * terminal node.
   */
  public void addRule( final Rule rule )
  {
    // The chain is built from its end: for conditions [c0, c1], c1 feeds the terminal, then c0
    // feeds c1, leaving c0 first; with no conditions, the parameter nodes feed the terminal
    // directly.
    TupleSink first = new TerminalNode(rule);
    for (int cc = rule.conditions.size()-1; cc >= 0; cc--)
    {
      final ConditionNode node = new ConditionNode(rule, rule.conditions.get(cc));
      node.addTupleSink(first);
      first = node;
    }
    for (final Declaration decl : rule.declarations)
    {
      final ParameterNode node = new ParameterNode(rule, decl);
      node.addTupleSink(first);
      this.parameters.computeIfAbsent(decl.identifier, k -> new ArrayList<ParameterNode>()).add(node);
    }
    return;
  }

  List<ParameterNode> parametersOf( final String name )
  {
    // An unknown name gives an empty list, so a fact that no rule declares is only stored.
    return this.parameters.getOrDefault(name, Collections.<ParameterNode>emptyList());
  }

  public WorkingMemory create() { return new WorkingMemory(this); }
}
