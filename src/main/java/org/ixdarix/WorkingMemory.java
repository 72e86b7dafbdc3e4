/*
 * Stores facts by name and hands each assert or retract to the rule base's parameter nodes, whose
 * chains end by adding or removing agenda entries here. The agenda is first in, first out, and
 * fireActions drains it while consequences may assert, modify or retract and so change it. The
 * listener is held per memory but handed out only when the rule base is in debug mode.
 */
package org.ixdarix;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.ixdarix.reteoo.ParameterNode;
import org.ixdarix.reteoo.ReteTuple;
import org.ixdarix.spi.Declaration;

/**
 * The facts by name, the agenda of rules to fire, and the chain listener.
 */
public final class WorkingMemory
{
  private static final class Activation
  {
    final Rule rule;
    final ReteTuple tuple;

    Activation( final Rule rule, final ReteTuple tuple )
    {
      this.rule = rule;
      this.tuple = tuple;
      return;
    }
  }

  private final RuleBase rules;
  // A value may be null.
  private final Map<String,Object> facts = new HashMap<String,Object>();
  private final LinkedList<Activation> agenda = new LinkedList<Activation>();
  private ChainListener listener = null;

  WorkingMemory( final RuleBase rules )
  {
    this.rules = rules;
    return;
  }

  public void assertFact( final String name, final Object value )
  {
    if (this.facts.containsKey(name))
      throw new IllegalStateException("Fact `"+name+"' is already asserted.");
    // The fact must be stored before the nodes run, since each parameter node builds its tuple
    // from getFacts.
    this.facts.put(name, value);
    for (final ParameterNode node : this.rules.parametersOf(name))
      node.assertFact(this);
    return;
  }

  public void modify( final String name, final Object value )
  {
    // Retracting first means modifying an absent fact fails with the "not asserted" message, and
    // entries binding the old value leave the agenda before the new value can add its own.
    this.retract(name);
    this.assertFact(name, value);
    return;
  }

  public void retract( final String name )
  {
    if (! this.facts.containsKey(name))
      throw new IllegalStateException("Fact `"+name+"' is not asserted.");
    this.facts.remove(name);
    for (final ParameterNode node : this.rules.parametersOf(name))
      node.retractFact(this);
    return;
  }

  public Map<String,Object> getFacts() { return Collections.unmodifiableMap(this.facts); }

  public void addActivation( final Rule rule, final ReteTuple tuple )
  {
    this.agenda.add(new Activation(rule, tuple));
    return;
  }

  public void removeActivations( final Rule rule, final Declaration decl )
  {
    // Every tuple binds all of its rule's declarations, so this drops every entry of the rule once
    // any fact it declares goes; after temp 35 and humidity 80 give [hot, muggy], retracting
    // humidity leaves [hot].
    this.agenda.removeIf(act -> (act.rule == rule) && act.tuple.dependsOn(decl));
    return;
  }

  /**
   * Fires the first entry until none is left; a consequence may change the facts and so the agenda.
   */
  public void fireActions()
  {
    while (! this.agenda.isEmpty())
    {
      final Activation act = this.agenda.removeFirst();
      act.rule.consequence.invoke(act.tuple, this);
    }
    return;
  }

  /**
   * The agenda's rule names in order, or null when it is empty.
   */
  public String[] getActionsRuleNames()
  {
    if (this.agenda.isEmpty()) return null;
    final String[] names = new String[this.agenda.size()];
    int cc = 0;
    for (final Activation act : this.agenda)
      names[cc++] = act.rule.name;
    return names;
  }

  public ChainListener getChainListener() { return this.rules.debug ? this.listener : null; }

  public void setChainListener( final ChainListener listener )
  {
    this.listener = listener;
    return;
  }

  public void unsetChainListener()
  {
    this.listener = null;
    return;
  }
}
