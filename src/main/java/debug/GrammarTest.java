/*
 * Writes a script of command lines that run edu.ucsd.tree.Grammar over every combination of
 * dataset, backoff type and size. The first argument picks bigram or trigram, and the second picks
 * JM or DIR, which is put into each line and added to the output file name; any other value prints
 * the usage and exits. Trigram lines also carry a value that Grammar.getOptCmin reads from a
 * bigram results file for each backoff type and dataset.
 */
package debug;

import edu.ucsd.tree.Grammar;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GrammarTest
{
  private static String m_usage = "The proper usage for this function is: " + '\n' + 
                                  "java debug.GrammarTest {bigram|trigram} {JM|DIR}";    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
      // Both arguments are needed; with fewer than two the usage is printed and the process exits
      // with status 0.
      if (args.length < 2)
      {
        System.out.println(m_usage);
        System.exit(0);
      }
      
      String filename = "/home/researcher/research/spock/run";
      String root = "java -Xms128M -Xmx1024M edu.ucsd.tree.Grammar file ";
      
      String[] backoff = {"ST", "KN"}; 
      String[] dataset = {"10K", "30K", "100K", "300K", "1M", "FM"};
      int[] sizes3 = {10, 20, 50, 75, 100, 200, 350, 500, 700, 850, 1000, 1200, 1500};
      int[] sizes2 = {10, 20, 50, 75, 100, 200, 350, 500, 600, 700, 
      800, 900, 1000, 1100, 1200, 1300, 1400, 1500};
      String lmodel = "";
      
      if (args[1].equalsIgnoreCase("jm"))
      {
        lmodel = " JM ";
        // With JM chosen the base name becomes runJM, and the writers below add 2 or 3 for bigram
        // or trigram.
        filename += "JM";
      }
      else if (args[1].equalsIgnoreCase("DIR"))
      {
        lmodel = " DIR ";
        filename += "DIR";       
      }
      else
      {
        System.out.println(m_usage);
        System.exit(0);        
      }
      
      if (args[0].equalsIgnoreCase("bigram"))
      {
        try
        {
          PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename+"2")));
          
          // The loops nest dataset, then backoff, then size, giving 6*2*18 = 216 lines such as
          // "java -Xms128M -Xmx1024M edu.ucsd.tree.Grammar file 2 ST 10K JM 10 1e-4".
          for (int i=0; i<dataset.length; i++)
          {
            for (int j=0; j<backoff.length; j++)
            {
              for (int k=0; k<sizes2.length; k++)
              {
                String line = root + "2 " + backoff[j] + " " +
                              dataset[i] + lmodel + sizes2[k] + " 1e-4";
                out.println(line);
              }
            }
          }
          
          out.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
          System.exit(0);
        }
      }
      else if (args[0].equalsIgnoreCase("trigram"))
      {
        String bsims = "/data1/simulations/lmodel/test1/";
        
        try
        {
          PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename+"3")));
          
          for (int i=0; i<dataset.length; i++)
          {
            for (int j=0; j<backoff.length; j++)
            {
              for (int k=0; k<sizes3.length; k++)
              {
                // The results file name depends only on the backoff type and always contains JM,
                // so getOptCmin gets the same arguments for all 13 sizes of a given dataset and
                // backoff pair.
                String bfile = bsims + "2" + backoff[j] + "JM.txt";
                String cmin = Grammar.getOptCmin(bfile, 2, dataset[i]).s1;
                // The cmin string and the size are joined by a hyphen, and the loops give 6*2*13 =
                // 156 lines in all.
                String line = root + "3 " + backoff[j] + " " +
                              dataset[i] + lmodel + cmin + "-" +
                              sizes3[k] + " 1e-4";
                out.println(line);
              }
            }
          }
          
          out.close();            
        }
        catch (IOException e)
        {
          e.printStackTrace();
          System.exit(0);
        }
      }
      else
      {
        System.out.println(m_usage);
        System.exit(0);        
      }
    }
    
}
