/*
 * Tests a tuple of bound facts; a false result stops the tuple at that node.
 */
package org.ixdarix.spi;

import org.ixdarix.reteoo.ReteTuple;

/**
 * What a rule tests of its bound facts.
 */
public interface Condition
{
  boolean isAllowed( ReteTuple tuple );
}
