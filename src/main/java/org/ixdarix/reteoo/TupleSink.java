/*
 * Receives what a tuple source hands on: condition nodes pass it further, terminal nodes act on
 * the agenda.
 */
package org.ixdarix.reteoo;

import org.ixdarix.WorkingMemory;
import org.ixdarix.spi.Declaration;

/**
 * Takes the tuples a source hands on, and the retraction of a declaration.
 */
public interface TupleSink
{
  void assertTuple( ReteTuple tuple, WorkingMemory memory );

  void retractTuples( Declaration decl, WorkingMemory memory );
}
