/*
 * Holds the sinks a node hands its results to, in the order they were added, and reports each
 * hand-on to the memory's listener before the sink runs.
 */
package org.ixdarix.reteoo;

import java.util.ArrayList;
import java.util.List;

import org.ixdarix.ChainListener;
import org.ixdarix.WorkingMemory;
import org.ixdarix.spi.Declaration;

/**
 * Hands tuples and retractions on to its sinks. Each hand-on is one chain step, told first to the
 * memory's listener.
 */
public abstract class TupleSource
{
  /**
   * addRule gives every source exactly one sink.
   */
  private final List<TupleSink> sinks = new ArrayList<TupleSink>();

  public void addTupleSink( final TupleSink sink )
  {
    this.sinks.add(sink);
    return;
  }

  protected void propagateAssertTuple( final ReteTuple tuple, final WorkingMemory memory )
  {
    for (final TupleSink sink : this.sinks)
    {
      // The listener is fetched again for each sink, so one attached or detached during a step
      // takes effect at the next sink.
      final ChainListener listener = memory.getChainListener();
      if (null != listener) listener.chainStepAssertion(this, tuple, sink);
      sink.assertTuple(tuple, memory);
    }
    return;
  }

  protected void propagateRetractTuples( final Declaration decl, final WorkingMemory memory )
  {
    for (final TupleSink sink : this.sinks)
    {
      final ChainListener listener = memory.getChainListener();
      if (null != listener) listener.chainStepRetraction(this, decl, sink);
      sink.retractTuples(decl, memory);
    }
    return;
  }
}
