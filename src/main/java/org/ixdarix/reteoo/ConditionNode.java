/*
 * Sits in a rule's chain between the parameter nodes and the terminal, filtering asserted tuples
 * through one condition while passing every retraction on.
 */
package org.ixdarix.reteoo;

import org.ixdarix.Rule;
import org.ixdarix.WorkingMemory;
import org.ixdarix.spi.Condition;
import org.ixdarix.spi.Declaration;

/**
 * Hands on only the tuples its condition allows, and every retraction.
 */
public final class ConditionNode extends TupleSource implements TupleSink
{
  private final Rule rule;
  private final Condition condition;

  public ConditionNode( final Rule rule, final Condition condition )
  {
    this.rule = rule;
    this.condition = condition;
    return;
  }

  public void assertTuple( final ReteTuple tuple, final WorkingMemory memory )
  {
    if (this.condition.isAllowed(tuple)) this.propagateAssertTuple(tuple, memory);
    return;
  }

  public void retractTuples( final Declaration decl, final WorkingMemory memory )
  {
    // No record is kept of which tuples passed, so retractions go on unfiltered; the terminal then
    // finds no entries for tuples that were stopped here.
    this.propagateRetractTuples(decl, memory);
    return;
  }

  public String toString() { return "condition `"+this.condition+"' of rule `"+this.rule.name+"'"; }
}
