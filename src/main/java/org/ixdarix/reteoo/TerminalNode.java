/*
 * Ends each rule's chain, turning a tuple that reaches it into an agenda entry, and a retraction
 * into the removal of that rule's entries that bind the declaration.
 */
package org.ixdarix.reteoo;

import org.ixdarix.Rule;
import org.ixdarix.WorkingMemory;
import org.ixdarix.spi.Declaration;

/**
 * The end of a rule's network: puts the rule on the agenda, or takes its entries off.
 */
public final class TerminalNode implements TupleSink
{
  private final Rule rule;

  public TerminalNode( final Rule rule )
  {
    this.rule = rule;
    return;
  }

  public void assertTuple( final ReteTuple tuple, final WorkingMemory memory )
  {
    memory.addActivation(this.rule, tuple);
    return;
  }

  public void retractTuples( final Declaration decl, final WorkingMemory memory )
  {
    // The rule is compared by identity, so only this rule's entries are touched.
    memory.removeActivations(this.rule, decl);
    return;
  }

  public String toString() { return "terminal of rule `"+this.rule.name+"'"; }
}
