package org.ixdarix.semantic.java;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.ixdarix.RuleBase;
import org.ixdarix.WorkingMemory;

/**
    Rules testing console.
 */
public class test
{
  public final RuleBase rules;
  public String ruleset;
  /**
   * Null until init creates it from the loaded rules.
   */
  public WorkingMemory model;
  public Interpreter interp;
  /**
   * Created on the first d command and reused, so later d commands reattach the same instance with
   * the streams from that first call.
   */
  public db debugger;

  public test()
  {
    super();
    this.rules = new RuleBase(true);
    this.ruleset = null;
    this.model = null;
    this.interp = null;
    this.debugger = null;
    return;
  }
  
  public test( Interpreter interp )
  {
    this();
    this.interp = interp;
    return;
  }
  
  /**
   * A null name leaves the previous value, and a later -r replaces an earlier one.
   */
  public void ruleset( final String filn, final PrintStream err )
  {
    if (null != filn) this.ruleset = filn;
    return;
  }
  
  public boolean active() { return (null != this.ruleset); }
  
  public void init()
  {
    if (null == this.ruleset)
      throw new IllegalArgumentException("Require ruleset.");
    // Make the `semantic' interpreter available to the rules.
    this.rules.setAttribute
      ("org.ixdarix.semantic.java.bsh.Interpreter", this.interp);
    // Existence and readability are checked first, so a missing file yields a message with its
    // absolute path, which main prints as "Error: ...".
    final File rulef = new File(this.ruleset);
    if ( (! rulef.exists()) || (! rulef.canRead()) )
      throw new IllegalArgumentException("File not found `"
      +rulef.getAbsolutePath()+"'.");
    try
    {
      // Any load or create failure prints its trace and becomes an IllegalStateException, which
      // main reports only as "Error loading rules.".
      RuleLoader.load( this.rules, rulef );
      this.model = this.rules.create();
    }
    catch (Exception drx)
    {
      drx.printStackTrace();
      throw new IllegalStateException("Rules initialization error.");
    }
    return;
  }
  
  private static final String prompt = "rules> ";
  
  public final void console
  ( final DataInputStream din, final PrintStream out, final PrintStream err )
  throws IOException
  {
    String s;
    err.print(prompt);
    while (null != (s=din.readLine()))
    {
      try
      {
        // Splitting on space and tab means blank lines yield no token and simply re-prompt.
        final StringTokenizer strtok = new StringTokenizer(s," \t");
        if (strtok.hasMoreTokens())
        {
          final String cmd = strtok.nextToken();
          // A command must be exactly one character, so "fire" is rejected rather than read as f.
          if (1 != cmd.length())
          {
            err.println("[unknown cmd]");
            err.print(prompt);
            continue;
          }
          String arg1;
          Object arg2;
          switch (cmd.charAt(0))
          {
            default:
              err.println("[unknown cmd]");
              break;
            // a and m share argument parsing and differ only in calling assertFact or modify.
            case 'a':
            case 'm':
              if (strtok.hasMoreTokens())
              {
                arg1 = strtok.nextToken();
                if (strtok.hasMoreTokens())
                {
                  String arg2s = strtok.nextToken();
                  // A backquoted value is evaluated as script: "`1+2`" becomes "1+2" and yields 3,
                  // and "`x" becomes "x"; since tokens split on whitespace, the expression cannot
                  // contain spaces.
                  if (arg2s.startsWith("`"))
                  {
                    if (arg2s.endsWith("`"))
                      arg2s = arg2s.substring(1,arg2s.length()-1);
                    else
                      arg2s = arg2s.substring(1);
                    try
                    {
                      arg2 = this.interp.eval(arg2s);
                    }
                    catch (EvalError ever)
                    {
                      // After an eval error the value is null, so the fact is still asserted or
                      // modified with null and "[null]" follows the error message.
                      arg2 = null;
                      String msg = ever.getMessage();
                      try
                      {
                        int idx = msg.indexOf('>');
                        if (0<idx) msg = msg.substring(idx+3).trim();
                      }
                      catch (Exception x) {}
                      out.println("[error] "+msg);
                    }
                  }
                  else arg2 = arg2s;
                }
                else arg2 = null;
                // A missing value token also ends up here, asserting or modifying the name with
                // null.
                if (null == arg2)
                {
                  if (cmd.equals("a")) this.model.assertFact(arg1,null);
                  else this.model.modify(arg1,null);
                  out.println("[null]");
                }
                else
                {
                  if (cmd.equals("a")) this.model.assertFact(arg1,arg2);
                  else this.model.modify(arg1,arg2);
                  out.println(arg2);
                }
              }
              else
              {
                // Written to System.err directly, not to the err stream passed in.
                System.err.println("Command 'assert' requires name and value arguments.");
              }
              break;
            case 'd':
              // The debugger shares din, so when it pauses inside an engine call it reads the same
              // input this console does.
              if (null == this.debugger) this.debugger = new db( this.interp, din, out, err );
              this.model.setChainListener(this.debugger);
              break;
            case 'r':
              if (strtok.hasMoreTokens())
              {
                arg1 = strtok.nextToken();
                // r without a name does nothing.
                this.model.retract(arg1);
              }
              break;
            case 'f':
              this.model.fireActions();
              break;
            case 'l':
            {
              final String[] list = this.model.getActionsRuleNames();
              // A null list prints "[none]"; an empty array prints nothing.
              if (null == list) out.println("[none]");
              else
              {
                int cc;
                for (cc=0; cc<list.length; cc++)
                  out.println(list[cc]);
              }
              break;
            }
            case 'u':
              this.model.unsetChainListener();
              break;
            case 'q':
              // Returning lets main print "bye!" and exit normally.
              return;
            case '?':
            case 'h':
              help(out);
              break;
          }
        }
      }
      catch (Exception exc_in)
      {
        // Exceptions from engine calls are printed to err, and the loop keeps reading commands.
        err.print("[error] ");
        exc_in.printStackTrace(err);
        err.println();
      }
      err.print(prompt);
    }
    return;
  }
  
  private static final void usage(final PrintStream out)
  {
    out.println();
    out.println(" Usage: test -r <rules.xml>");
    out.println();
    out.println("    Rules testing console.  See also `bshi'.");
    out.println();
    out.println("    Reads simple command key language");
    out.println("    from input, type '?' for help.");
    out.println();
    out.println("    rules.xml         -- Rule set file.");
    out.println();
    return;
  }
  
  private static final void help(final PrintStream out)
  {
    out.println();
    out.println(" [Command]            -- [Description]");
    out.println();
    out.println(" a <name> <value>     -- Assert fact <name> = <value>.");
    out.println("                         Use (`value|`value`) to eval");
    out.println("                         the value using bsh.");
    out.println();
    out.println(" m <name> <value>     -- Modify fact <name> = <value>.");
    out.println("                         Use (`value|`value`) to eval");
    out.println("                         the value using bsh.");
    out.println();
    out.println(" r <name>             -- Retract fact <name>.");
    out.println();
    out.println(" f                    -- Fire rules.");
    out.println();
    out.println(" l                    -- List rules to be fired.");
    out.println();
    out.println(" d                    -- Enable rules debugger.");
    out.println();
    out.println(" u                    -- Disable rules debugger.");
    out.println();
    out.println(" q                    -- Quit (exit).");
    out.println();
    out.println(" ?|h                  -- This `help' message.");
    out.println();
    return;
  }
  
  /**
    Console for simple testing of RuleBase.
   */
  public static void main( final String[] argv ) 
  {
    // This interpreter is shared by the rules, backquote evaluation and the debugger.
    test tt = new test(new Interpreter());
    int argc, alen;
    try
    {
      // A null or empty argument array throws without a message, so the handler below prints usage
      // and exits with status 1.
      if (null == argv) throw new IllegalArgumentException();
      if (1 > (alen=argv.length)) throw new IllegalArgumentException();
      argc = 0;
      String arg;
      while (argc < alen)
      {
        arg = argv[argc];
        // Options may start with '-' or '/', and only the second character is checked, so "-r",
        // "/r" and "-rules" all select the rule file; any other argument shows usage.
        switch (arg.charAt(0))
        {
          default:
            throw new IllegalArgumentException();
          case '-':
          case '/':
            if (1 < arg.length())
            {
              switch (arg.charAt(1))
              {
                default:
                  throw new IllegalArgumentException();
                case 'r':
                  if (++argc < alen)
                  {
                    arg = argv[argc];
                    tt.ruleset(arg,System.err);
                    // Skips past the file name so that the loop resumes at the next option.
                    argc+=1;
                    continue;
                  }
                  else
                  {
                    throw new IllegalArgumentException("Option `-r' requires argument.");
                  }
              }
            }
            else
            {
              throw new IllegalArgumentException();
            }
        }
      }
    }
    catch (java.lang.IllegalArgumentException ilarg)
    {
      final String msg = ilarg.getMessage();
      if (null == msg) usage(System.out);
      else System.err.println("Error: "+msg);
      System.exit(1);
    }
    try
    {
      // Throws IllegalArgumentException with a message when no -r was given or the file is
      // missing; the handler below prints it and exits with status 1.
      tt.init();
      final DataInputStream din = new DataInputStream(System.in);
      tt.console(din, System.out, System.err);
      System.err.println();
      System.err.println("bye!");
    }
    catch (java.lang.IllegalArgumentException ilarg)
    {
      final String msg = ilarg.getMessage();
      if (null == msg) usage(System.out);
      else System.err.println("Error: "+msg);
      System.exit(1);
    }
    catch (Exception exc)
    {
      // Every other failure, including the IllegalStateException from init and an IOException from
      // the console, ends with this generic message and status 1.
      System.err.println();
      System.err.println("Error loading rules.");
      System.err.println();
      System.exit(1);
    }
    return;
  }
}
