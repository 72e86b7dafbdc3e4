/*
 * Names the fact a rule binds; instances compare by identity, so each rule's declarations are
 * distinct keys.
 */
package org.ixdarix.spi;

/**
 * One named parameter of a rule: the name of the fact it binds.
 */
public final class Declaration
{
  public final String identifier;

  public Declaration( final String identifier )
  {
    this.identifier = identifier;
    return;
  }

  public String toString() { return this.identifier; }
}
