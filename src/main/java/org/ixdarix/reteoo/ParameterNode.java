/*
 * Turns a change to one named fact into a tuple or a retraction, handed to the head of its rule's
 * chain.
 */
package org.ixdarix.reteoo;

import java.util.Map;

import org.ixdarix.Rule;
import org.ixdarix.WorkingMemory;
import org.ixdarix.spi.Declaration;

/**
 * Where a fact enters a rule's network: one node for each declaration of the rule.
 */
public final class ParameterNode extends TupleSource
{
  private final Rule rule;
  private final Declaration decl;

  public ParameterNode( final Rule rule, final Declaration decl )
  {
    this.rule = rule;
    this.decl = decl;
    return;
  }

  /**
   * Binds all the rule's declarations to the present facts; hands on nothing while one is missing.
   */
  public void assertFact( final WorkingMemory memory )
  {
    final Map<String,Object> facts = memory.getFacts();
    final ReteTuple tuple = new ReteTuple();
    // Every parameter node of a rule builds the same tuple over all of the rule's declarations,
    // not just its own, so the last declared fact to arrive is the one that starts the rule;
    // containsKey lets a fact whose value is null count as present.
    for (final Declaration each : this.rule.declarations)
    {
      if (! facts.containsKey(each.identifier)) return;
      tuple.put(each, facts.get(each.identifier));
    }
    this.propagateAssertTuple(tuple, memory);
    return;
  }

  public void retractFact( final WorkingMemory memory )
  {
    this.propagateRetractTuples(this.decl, memory);
    return;
  }

  public String toString() { return "parameter `"+this.decl+"' of rule `"+this.rule.name+"'"; }
}
