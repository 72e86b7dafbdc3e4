/*
 * Pauses rule chaining so a user can inspect it: when the engine reports an assertion or
 * retraction step, the step's objects are bound into a BeanShell interpreter and a line-reading
 * console runs until 'q' or end of input. The constructor defines the script function dp() in that
 * interpreter once. Each chain-step method sets mode, binds variables, runs the console, then
 * resets mode and unbinds everything in finally. The console handles the single-letter commands g,
 * s, u, q and ?/h and evaluates any other line as script, with mode choosing the prompt and the
 * help text.
 */
package org.ixdarix.semantic.java;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.ixdarix.ChainListener;
import org.ixdarix.reteoo.ReteTuple;
import org.ixdarix.reteoo.TupleSink;
import org.ixdarix.reteoo.TupleSource;
import org.ixdarix.spi.Declaration;

/**
 An de(BUG)geR that is a ChainListener.

*/
public final class db implements ChainListener
{
  /**
   * Script source for dp(), built once at class load and evaluated in each new interpreter by the
   * constructor; it reads src, mode, tuple, decl, sink and out, which are bound only while a chain
   * step holds the console.
   */
  private static final String bsh_function_dp;
  static
  {
    final StringBuilder bsof = new StringBuilder();
    bsof.append( "dp(){" );
    bsof.append( " out.println(\"p> \"+src); " );
    bsof.append( "switch(mode){" );
    // MODE_ASSERT and MODE_RETRACT are compile-time constants, so using them before their
    // declaration is legal and the script's case labels become the literals 1 and 2, matching the
    // Integer bound as "mode".
    bsof.append( " case "+db.MODE_ASSERT+": " +
    " out.println(\"p> \"+tuple); " +
    " break;");
    bsof.append( " case "+db.MODE_RETRACT+": " +
    " out.println(\"p> \"+decl); " +
    " break;");
    bsof.append( " }");
    bsof.append( " out.println(\"p> \"+sink);");
    bsof.append("}");
    bsh_function_dp = bsof.toString();
  }
  
  /**
   * These values must match the "assert=1, retract=2" line of the help text.
   */
  private static final int MODE_NULL = 0;
  private static final int MODE_ASSERT = 1;
  private static final int MODE_RETRACT = 2;
  
  /**
   * Prompts go to the error stream, so command output on out stays free of prompt text.
   */
  private static final String prompt_null = "debug> ";
  private static final String prompt_assert = "assert-debug> ";
  private static final String prompt_retrac = "retrac-debug> ";
  
  public Interpreter interp;
  public DataInputStream console_in;
  public PrintStream console_out;
  public PrintStream console_err;
  
  public static final void help( final int mode, final PrintStream out )
  {
    out.println();
    out.println(" [Command]            -- [Description]");
    out.println();
    out.println(" g <name>             -- Get name, print value.");
    out.println();
    out.println(" s <name> <value>     -- Set name, print value.");
    out.println();
    out.println(" u <name>             -- Unset name.");
    out.println();
    out.println(" (eval)               -- Evaluate `bsh' input.");
    out.println();
    out.println(" q                    -- Quit, allow rules to proceed.");
    out.println();
    out.println(" ?|h                  -- This `help' message.");
    out.println();
    out.println(" [Variable name]      -- [Description]");
    out.println();
    out.println(" mode                 -- Integer assert=1, retract=2.");
    out.println();
    out.println(" out                  -- Console output stream.");
    out.println();
    out.println(" err                  -- Console error stream.");
    out.println();
    switch(mode)
    {
      default:
        break;
      case MODE_ASSERT:
        out.println(" src                  -- Source.");
        out.println();
        out.println(" tuple                -- Tuple.");
        out.println();
        out.println(" sink                 -- Sink.");
        out.println();
        break;
      case MODE_RETRACT:
        out.println(" src                  -- Source.");
        out.println();
        out.println(" decl                 -- Declaration.");
        out.println();
        out.println(" sink                 -- Sink.");
        out.println();
        break;
    }
    out.println(" [Function]           -- [Description]");
    out.println();
    out.println(" dp();                 -- Print src, (tuple|decl), sink.");
    out.println();
  }
  
  /**
   * MODE_NULL outside a chain step; the chain-step methods set it for the length of the console
   * call and reset it in finally, and the console reads it to pick the prompt and help text.
   */
  private int mode = MODE_NULL;
  
  public db
  ( final Interpreter bsi,
    final DataInputStream in,
    final PrintStream out,
    final PrintStream err
  )
  {
    // The console and chain-step methods use all four references without checks, so nulls are
    // rejected here.
    if (null == bsi)
      throw new IllegalArgumentException("Null interpreter.");
    this.interp = bsi;
    if (null == in)
      throw new IllegalArgumentException("Null input stream.");
    this.console_in = in;
    if (null == out)
      throw new IllegalArgumentException("Null output stream.");
    this.console_out = out;
    if (null == err)
      throw new IllegalArgumentException("Null error stream.");
    this.console_err = err;
    try
    {
      // A script error while defining dp() is only printed; the debugger stays usable, but calling
      // dp() would then fail as an eval error inside the console.
      this.interp.eval(bsh_function_dp);
    }
    catch (EvalError ever)
    {
      ever.printStackTrace();
    }
    return;
  }
  
  // implements ChainListener
  public void chainStepAssertion
  ( TupleSource src,
    ReteTuple tuple,
    TupleSink sink
  )
  {
    // Mode is set before the console starts so that the first prompt is the assert prompt.
    this.mode = MODE_ASSERT;
    try
    {
      this.interp.set("src",src);
      this.interp.set("tuple",tuple);
      this.interp.set("sink",sink);
      // Bound as an Integer so that dp()'s switch and user scripts can compare mode with 1 or 2.
      this.interp.set("mode", new Integer(this.mode));
      this.interp.set("out", console_out);
      this.interp.set("err", console_err);
      // Blocks the engine's thread until the user types a lone q or input ends.
      this.console();
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
    finally
    {
      // Runs even if the console throws, so later evaluations never see stale step objects; an
      // EvalError from one unset is swallowed and also skips the unsets after it.
      this.mode = MODE_NULL;
      try
      {
        this.interp.unset("src");
        this.interp.unset("tuple");
        this.interp.unset("sink");
        this.interp.unset("mode");
        this.interp.unset("out");
        this.interp.unset("err");
      }
      catch (EvalError ever) {}
    }
    return;
  }
  
  // implements ChainListener
  public void chainStepRetraction
  ( TupleSource src,
    Declaration decl,
    TupleSink sink
  )
  {
    // Same sequence as the assertion step, but binds decl in place of tuple.
    this.mode = MODE_RETRACT;
    try
    {
      this.interp.set("src",src);
      this.interp.set("decl",decl);
      this.interp.set("sink",sink);
      this.interp.set("mode", new Integer(this.mode));
      this.interp.set("out", console_out);
      this.interp.set("err", console_err);
      this.console();
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
    finally
    {
      this.mode = MODE_NULL;
      try
      {
        this.interp.unset("src");
        this.interp.unset("decl");
        this.interp.unset("sink");
        this.interp.unset("mode");
        this.interp.unset("out");
        this.interp.unset("err");
      }
      catch (EvalError ever) {}
    }
    return;
  }
  
  /**
   * Prints the result, or an empty line for null; an EvalError propagates to the console's
   * handler.
   */
  public final Object eval( final String input, final PrintStream out )
  throws EvalError
  {
    final Object value = interp.eval(input);
    if (null != value) out.println(value);
    else out.println();
    return value;
  }
  
  private final void console() throws IOException
  {
    // Uses the streams passed to the constructor.
    this.console(this.console_in,this.console_out, this.console_err);
  }
  
  public final void console
  ( final DataInputStream din, final PrintStream out, final PrintStream err )
  throws IOException
  {
    // A prompt is printed before the first read and again after every line, including empty ones.
    switch(this.mode)
    {
      default:
        err.print(prompt_null);
        break;
      case MODE_ASSERT:
        err.print(prompt_assert);
        break;
      case MODE_RETRACT:
        err.print(prompt_retrac);
        break;
    }
    String s;
    // readLine returns null at end of input, which ends the console just as q does.
    while (null != (s = din.readLine()) )
    {
      try
      {
        final int linelen = s.length();
        if (0 < linelen)
        {
          final StringTokenizer strtok;
          String name;
          Object value;
          // A letter counts as a command only when followed by a space (or standing alone for ?, h
          // and q); otherwise the whole line is evaluated, so "sink.toString()" runs as script
          // instead of being read as 's'.
          switch (s.charAt(0))
          {
            default:
              this.eval(s, out);
              break;
            case '?':
            case 'h':
              if (1 == linelen) help(this.mode, out);
              else this.eval(s, out);
              break;
            case 'g':
              if ( (1 < linelen) && (' ' == s.charAt(1)) )
              {
                // Tokenizing from index 1 drops the command letter; only the first token is used
                // as the name and extra tokens are ignored.
                strtok = new StringTokenizer(s.substring(1), " ");
                if (strtok.hasMoreTokens())
                {
                  name = strtok.nextToken();
                  value = this.interp.get(name);
                  out.println(value);
                }
                else throw new IllegalArgumentException("Command 'g'et requires argument `name'.");
              }
              else this.eval(s, out);
              break;
            case 's':
              if ( (1 < linelen) && (' ' == s.charAt(1)) )
              {
                strtok = new StringTokenizer(s.substring(1), " ");
                if (strtok.hasMoreTokens())
                {
                  name = strtok.nextToken();
                  if (strtok.hasMoreTokens())
                  {
                    // The value is bound as a String, so "s n 42" binds the string "42", not a
                    // number; tokens after the value are ignored.
                    value = strtok.nextToken();
                    this.interp.set(name,value);
                    out.println(value);
                  }
                  else throw new IllegalArgumentException("Command 's'et requires arguments `name' and `value'.");
                }
                else throw new IllegalArgumentException("Command 's'et requires arguments `name' and `value'.");
              }
              else this.eval(s, out);
              break;
            case 'u':
              if ( (1 < linelen) && (' ' == s.charAt(1)) )
              {
                strtok = new StringTokenizer(s.substring(1), " ");
                if (strtok.hasMoreTokens())
                {
                  name = strtok.nextToken();
                  this.interp.unset(name);
                  out.println();
                }
                else throw new IllegalArgumentException("Command 'u'nset requires argument `name'.");
              }
              else this.eval(s, out);
              break;
            case 'q':
              // A lone q returns to the chain-step method, which lets the engine continue.
              if (1 == linelen) return;
              else this.eval(s, out);
              break;
          }
        }
      }
      catch (java.lang.IllegalArgumentException ilarg)
      {
        final String msg = ilarg.getMessage();
        // An IllegalArgumentException without a message shows help; the g/s/u argument errors
        // carry messages and are printed as "Error: ...".
        if (null == msg) this.help(this.mode,out);
        else out.println("Error: "+msg);
      }
      catch (bsh.EvalError ever)
      {
        String msg = ever.getMessage();
        try
        {
          // Drops everything up to the first '>' plus the two characters after it; if there is no
          // '>' at an index above 0 the message is kept, and a too-short or null message is caught
          // and printed unchanged.
          int idx = msg.indexOf('>');
          if (0<idx) msg = msg.substring(idx+3).trim();
        }
        catch (Exception x) {}
        out.println("[error] "+msg);
      }
      catch (Exception exc)
      {
        // Any other failure prints its stack trace to out and the loop keeps reading.
        out.print("[error] ");
        exc.printStackTrace(out);
      }
      switch(this.mode)
      {
        default:
          err.print(prompt_null);
          break;
        case MODE_ASSERT:
          err.print(prompt_assert);
          break;
        case MODE_RETRACT:
          err.print(prompt_retrac);
          break;
      }
    }
    return;
  }
  
}
