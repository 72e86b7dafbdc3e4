/*
 * Maps a rule's declarations to fact values, keeping declaration order, which toString shows, e.g.
 * {temp=35}.
 */
package org.ixdarix.reteoo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ixdarix.spi.Declaration;

/**
 * The declarations of one rule bound to fact values.
 */
public final class ReteTuple
{
  /**
   * Declaration does not override equals or hashCode, so lookups need the very instances the rule
   * holds.
   */
  private final Map<Declaration,Object> values = new LinkedHashMap<Declaration,Object>();

  public void put( final Declaration decl, final Object value )
  {
    this.values.put(decl, value);
    return;
  }

  public Object get( final Declaration decl ) { return this.values.get(decl); }

  public boolean dependsOn( final Declaration decl ) { return this.values.containsKey(decl); }

  public String toString() { return this.values.toString(); }
}
