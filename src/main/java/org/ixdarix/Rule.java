/*
 * Holds one rule as plain public fields: the rule base builds the rule's node chain from them, and
 * the agenda fires its consequence.
 */
package org.ixdarix;

import java.util.List;

import org.ixdarix.spi.Condition;
import org.ixdarix.spi.Consequence;
import org.ixdarix.spi.Declaration;

/**
 * A name, the declarations it binds, the conditions that must all hold, and its consequence.
 */
public final class Rule
{
  public final String name;
  public final List<Declaration> declarations;
  public final List<Condition> conditions;
  public final Consequence consequence;

  /**
   * The lists are stored as given, not copied, so a later change to declarations changes what the
   * rule's parameter nodes bind.
   */
  public Rule
  ( final String name,
    final List<Declaration> declarations,
    final List<Condition> conditions,
    final Consequence consequence
  )
  {
    this.name = name;
    this.declarations = declarations;
    this.conditions = conditions;
    this.consequence = consequence;
    return;
  }
}
