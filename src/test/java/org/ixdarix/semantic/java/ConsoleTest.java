/*
 * Drives the console on the example rule set by feeding it typed lines and capturing what it
 * prints: prompts go to the error stream, results to standard out. The tests check listing and
 * firing, the debugger opening at assertion and retraction steps, a console started from a
 * BeanShell script, failed initialization, and command-line handling in a separate JVM.
 */
package org.ixdarix.semantic.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bsh.Interpreter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The console on the example rule set, as a user types to it.
 */
public class ConsoleTest
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private String console( final String input ) throws Exception
  {
    final test tt = new test(new Interpreter());
    tt.ruleset("rules.xml", System.err);
    tt.init();
    final PrintStream stdout = System.out;
    // The console and the consequences' prints share one stream, so the order of lines shows when
    // each consequence ran.
    final PrintStream cout = new PrintStream(this.out, true);
    // The example's consequences print to System.out.
    System.setOut(cout);
    try
    {
      tt.console(new DataInputStream(new ByteArrayInputStream(input.getBytes())), cout,
        new PrintStream(this.err, true));
    }
    finally
    {
      // Restored in finally so that a failing console does not leave later tests printing into
      // this buffer.
      System.setOut(stdout);
    }
    return this.out.toString();
  }

  @Test
  public void factsListAndFire() throws Exception
  {
    // Firing runs hot first, which asserts alarm and so queues it behind muggy; muggy then prints,
    // then alarm prints and retracts itself, emptying the agenda. temp 20 keeps hot off but puts
    // muggy back on, until humidity goes.
    final String shown = this.console("a temp `30+5`\na humidity `80`\nl\nf\nl\n"
      +"m temp `20`\nl\nr humidity\nl\nq\n");
    assertEquals("35\n80\nhot\nmuggy\nmuggy: 35 degrees, 80%\nALARM: too hot at 35\n[none]\n"
      +"20\nmuggy\n[none]\n", shown);
    assertFalse(this.err.toString().contains("[error]"));
  }

  @Test
  public void debuggerOpensAtEachAssertionStep() throws Exception
  {
    // The first assertion step, from hot's parameter to its condition, takes three inputs before q
    // leaves it; the second, from condition to terminal, takes two, which makes the five debug
    // prompts.
    final String shown = this.console("d\na temp `35`\ndp();\ng tuple\nq\ndp();\nq\nl\nq\n");
    assertEquals("rules> rules> assert-debug> assert-debug> assert-debug> assert-debug> "
      +"assert-debug> rules> rules> ", this.err.toString());
    assertEquals("p> parameter `temp' of rule `hot'\np> {temp=35}\n"
      +"p> condition `temp > 30' of rule `hot'\n\n{temp=35}\n"
      +"p> condition `temp > 30' of rule `hot'\np> {temp=35}\np> terminal of rule `hot'\n\n"
      +"35\nhot\n", shown);
  }

  @Test
  public void debuggerOpensAtRetractionStepsUntilDetached() throws Exception
  {
    // temp 20 never passed hot's condition, yet the retraction still steps through both hand-ons
    // of each chain, because condition nodes pass every retraction; after u, asserting temp opens
    // no debugger.
    final String shown = this.console("a temp `20`\nd\nr temp\ndp();\nq\nq\nq\nq\nu\na temp `1`\nq\n");
    assertTrue(shown.contains("p> parameter `temp' of rule `hot'\np> temp\n"));
    // Two steps in each of the two rules that declare temp, then none once detached.
    assertEquals("rules> rules> rules> retrac-debug> retrac-debug> retrac-debug> retrac-debug> "
      +"retrac-debug> rules> rules> rules> ", this.err.toString());
  }

  @Test
  public void scriptRunsConsoleOnItsOwnInterpreter() throws Exception
  {
    final Interpreter bsh = new Interpreter();
    bsh.set("in", new DataInputStream(new ByteArrayInputStream("a temp `limit+5`\nl\nq\n".getBytes())));
    bsh.set("out", new PrintStream(this.out, true));
    bsh.set("err", new PrintStream(this.err, true));
    // limit is set in the script's interpreter, which the console is given, so the backquoted
    // limit+5 evaluates to 35.
    bsh.eval("limit = 30; t = new org.ixdarix.semantic.java.test(this.interpreter);"
      +" t.ruleset(\"rules.xml\", err); t.init(); t.console(in, out, err);");
    assertEquals("35\nhot\n", this.out.toString());
  }

  @Test
  public void brokenRuleSetFailsInit() throws Exception
  {
    final File broken = File.createTempFile("broken", ".xml");
    broken.deleteOnExit();
    Files.writeString(broken.toPath(), "<rule-set><rule name=\"x\"><parameter identifier=\"a\"/>"
      +"</rule></rule-set>");
    final test tt = new test(new Interpreter());
    // The file's rule has a parameter but no consequence, which the loader rejects; init reports
    // this under its own message and leaves model null.
    tt.ruleset(broken.getPath(), System.err);
    try
    {
      tt.init();
      throw new AssertionError("init passed a rule with no consequence");
    }
    catch (IllegalStateException exc)
    {
      assertEquals("Rules initialization error.", exc.getMessage());
    }
    assertEquals(null, tt.model);
  }

  private static Process start( final String... args ) throws Exception
  {
    final List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home")+"/bin/java");
    cmd.add("-cp");
    // The child JVM needs the built classes and the BeanShell jar, found from where the
    // Interpreter class was loaded.
    cmd.add("target/classes"+File.pathSeparator
      +new File(Interpreter.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    cmd.add("org.ixdarix.semantic.java.test");
    for (final String arg : args) cmd.add(arg);
    return new ProcessBuilder(cmd).start();
  }

  private static String read( final java.io.InputStream in ) throws Exception
  {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void programStartsOnRuleSetWithInterpreter() throws Exception
  {
    final Process proc = start("-r", "rules.xml");
    proc.getOutputStream().write("a temp `30+5`\nd\nq\n".getBytes());
    // Closing the child's input ends what the console can read after q.
    proc.getOutputStream().close();
    assertEquals("35\n", read(proc.getInputStream()));
    assertEquals("rules> rules> rules> \nbye!\n", read(proc.getErrorStream()));
    assertEquals(0, proc.waitFor());
  }

  @Test
  public void programRejectsBadArguments() throws Exception
  {
    Process proc = start();
    // Each case exits with status 1: with no arguments the usage goes to standard out, while a
    // missing -r value or a file that does not exist is reported on standard error.
    assertTrue(read(proc.getInputStream()).contains("Usage: test -r <rules.xml>"));
    assertEquals(1, proc.waitFor());
    proc = start("-r");
    assertEquals("Error: Option `-r' requires argument.\n", read(proc.getErrorStream()));
    assertEquals(1, proc.waitFor());
    proc = start("-r", "missing.xml");
    assertTrue(read(proc.getErrorStream()).startsWith("Error: File not found `"));
    assertEquals(1, proc.waitFor());
  }
}
