/*
 * Receives each hand-on from a tuple source to a sink, whether an asserted tuple or a retracted
 * declaration, before the sink acts; only a debug rule base's memories report them.
 */
package org.ixdarix;

import org.ixdarix.reteoo.ReteTuple;
import org.ixdarix.reteoo.TupleSink;
import org.ixdarix.reteoo.TupleSource;
import org.ixdarix.spi.Declaration;

/**
 * Told of each step of the rule chain, before the sink gets what the source hands on.
 */
public interface ChainListener
{
  void chainStepAssertion( TupleSource src, ReteTuple tuple, TupleSink sink );

  void chainStepRetraction( TupleSource src, Declaration decl, TupleSink sink );
}
