/*
 * Runs when an agenda entry fires, and may change facts through the memory.
 */
package org.ixdarix.spi;

import org.ixdarix.WorkingMemory;
import org.ixdarix.reteoo.ReteTuple;

/**
 * What a rule does when it fires.
 */
public interface Consequence
{
  void invoke( ReteTuple tuple, WorkingMemory memory );
}
