/*
 * Checks the engine on the example rule set read from rules.xml in the working directory, and on a
 * one-rule set written to a temporary file. The tests cover when entries join and leave the
 * agenda, the fact error messages, when chain steps are reported, and how scripts are evaluated.
 * Each test builds its own rule base and memory.
 */
package org.ixdarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import bsh.Interpreter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import org.ixdarix.reteoo.ReteTuple;
import org.ixdarix.reteoo.TupleSink;
import org.ixdarix.reteoo.TupleSource;
import org.ixdarix.semantic.java.RuleLoader;
import org.ixdarix.spi.Declaration;

/**
 * The engine's rules, on the example rule set: hot (temp &gt; 30, asserts alarm), alarm (prints and
 * retracts alarm), muggy (temp and humidity, humidity &gt; 70).
 */
public class WorkingMemoryTest
{
  private static WorkingMemory example( final boolean debug ) throws Exception
  {
    final RuleBase rules = new RuleBase(debug);
    RuleLoader.load(rules, new File("rules.xml"));
    return rules.create();
  }

  @Test
  public void conditionAndMissingFactKeepRuleOff() throws Exception
  {
    final WorkingMemory memory = example(true);
    memory.assertFact("temp", 20);
    // temp 20 fails hot's condition and muggy still lacks humidity, so the agenda is empty and the
    // query gives null.
    assertNull(memory.getActionsRuleNames());
    memory.assertFact("humidity", 80);
    assertArrayEquals(new String[] {"muggy"}, memory.getActionsRuleNames());
  }

  @Test
  public void retractTakesOffOnlyEntriesBindingIt() throws Exception
  {
    final WorkingMemory memory = example(true);
    memory.assertFact("temp", 35);
    memory.assertFact("humidity", 80);
    memory.retract("humidity");
    // muggy's entry binds humidity and goes; hot's tuple binds only temp, so its entry stays.
    assertArrayEquals(new String[] {"hot"}, memory.getActionsRuleNames());
  }

  @Test
  public void factErrorsNameTheFact() throws Exception
  {
    final WorkingMemory memory = example(true);
    // A null value still counts as asserted, so asserting x again fails.
    memory.assertFact("x", null);
    try
    {
      memory.assertFact("x", 1);
      fail();
    }
    catch (IllegalStateException exc)
    {
      assertEquals("Fact `x' is already asserted.", exc.getMessage());
    }
    try
    {
      // modify retracts first, so an absent fact gives the retract message.
      memory.modify("y", 1);
      fail();
    }
    catch (IllegalStateException exc)
    {
      assertEquals("Fact `y' is not asserted.", exc.getMessage());
    }
    memory.retract("x");
    try
    {
      memory.retract("x");
      fail();
    }
    catch (IllegalStateException exc)
    {
      assertEquals("Fact `x' is not asserted.", exc.getMessage());
    }
  }

  @Test
  public void onlyDebugRuleBaseReportsChainSteps() throws Exception
  {
    final int[] steps = {0};
    final ChainListener counter = new ChainListener()
    {
      public void chainStepAssertion( TupleSource src, ReteTuple tuple, TupleSink sink ) { steps[0]++; }

      public void chainStepRetraction( TupleSource src, Declaration decl, TupleSink sink ) { steps[0]++; }
    };
    // The listener is set in both passes, but only the debug pass reports steps.
    for (final boolean debug : new boolean[] {false, true})
    {
      final WorkingMemory memory = example(debug);
      memory.setChainListener(counter);
      // Asserting temp 35 steps twice through hot's chain and not at all into muggy's, which lacks
      // humidity; retracting steps twice through each chain, making six in all.
      memory.assertFact("temp", 35);
      memory.retract("temp");
    }
    // hot: parameter to condition to terminal; the retraction runs through muggy's chain too.
    assertEquals(6, steps[0]);
  }

  @Test
  public void scriptsRunInTheirOwnNamespaceAndConditionsGiveBoolean() throws Exception
  {
    final File file = File.createTempFile("rules", ".xml");
    file.deleteOnExit();
    Files.writeString(file.toPath(), "<rule-set><rule name=\"r\"><parameter identifier=\"x\"/>"
      +"<condition>x</condition><consequence>left = x;</consequence></rule></rule-set>");
    final Interpreter interp = new Interpreter();
    final RuleBase rules = new RuleBase(true);
    rules.setAttribute("org.ixdarix.semantic.java.bsh.Interpreter", interp);
    RuleLoader.load(rules, file);
    final WorkingMemory memory = rules.create();
    memory.assertFact("x", true);
    memory.fireActions();
    // left was assigned only in the consequence's child namespace, so the shared interpreter has
    // no such variable.
    assertNull(interp.get("left"));
    try
    {
      // The retraction succeeds; the failure comes from re-asserting x, when condition x yields
      // the string "yes".
      memory.modify("x", "yes");
      fail();
    }
    catch (IllegalStateException exc)
    {
      assertEquals("Rule `r': condition `x' gives no boolean.", exc.getMessage());
    }
  }
}
