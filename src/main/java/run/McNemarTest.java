package run;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.Print;

import java.util.StringTokenizer;

/**
 *
 * Performs McNemar and McNemar's exact test on two
 * files containing margins, best returned class and correct class for the classifiers.
 */

public class McNemarTest
{
  /**
   * Runs the one-tailed exact test and the chi-squared test on a fixed table.
   * @param args the command line arguments
   */
  public static void main(String[] args)
  {
	  // Fixed counts that exercise both tests, using the same layout main2 fills from two result
	  // files.
	  int[][] ncontingencytable = new int [2][2];

	  ncontingencytable[0][0] = 26; //Both classifiers wrong
	  ncontingencytable[0][1] = 1005; //Performace of A is better than B
	  ncontingencytable[1][0] = 1000; //Performace of B is better than A
	  ncontingencytable[1][1] = 37; //Both classifiers correct

	  //One-tailed test
	  int t = 1;
	  double alpha = 0.5;
	  mcNemarTest(ncontingencytable,t,alpha);
	  //Homogeneity calculation
	  mcNemarTest(ncontingencytable);
  }

  /**
   * @param args the command line arguments
   */
  public static void main2(String[] args)
  {
	  // Exactly five arguments: two result files, number of tails, alpha, and a flag. Only "true"
	  // (any case) selects the exact test; anything else runs the chi-squared test.
	  if (args.length != 5)
      {
          Print.dialog("Usage: < file 1> < file 2><t desired test [t = 1, one-tail; t = 2, two-tail (default)]> <alpha significance level> <true for McNemar\u00b4s exact test.>  ");
		  Print.dialog("Both files should had been obtained using the -p 0 option in Weka");
          Print.dialog("Example of file format for distribution classifiers (includes margin):\n:(index, recognized label, best class score, correct label)");
          Print.dialog("0 labelA 0.3311950309901129 labelA");
          Print.dialog("1 labelB 0.3311837847532588 labelA");
          Print.dialog("2 labelB 0.3311837847532588 labelC");
          Print.dialog("...");
          Print.dialog("\nExample of file format for non-distribution classifiers:\n:(index, recognized label, correct label)");
          Print.dialog("0 labelA labelA");
          Print.dialog("1 labelB labelA");
          Print.dialog("2 labelB labelC");
          Print.dialog("...");
          System.exit(1);
      }

      //Read the two input files.
	  String[] lines1=IO.readArrayOfStringsFromFile(args[0]);
      String[] lines2=IO.readArrayOfStringsFromFile(args[1]);
	  
      //Number of tails: 1 = one-tailed, 2 = two-tailed
	  int t = Integer.parseInt(args[2]);
	  //Alpha value.
	  double alpha = Double.parseDouble(args[3]);
	  //Whether to use McNemar's exact test
	  boolean isMcNemarExactTest = Boolean.parseBoolean(args[4]);
      
	  if (lines1 == null)
      {
          Print.error(new StringBuffer("Problem reading file ").append(args[0]).toString());
          System.exit(1);
      }
      if (lines2 == null)
      {
          Print.error(new StringBuffer("Problem reading file ").append(args[1]).toString());
          System.exit(1);
      }
	  if (lines1.length != lines2.length)
	    {
	  	  Print.warning(new StringBuffer(String.valueOf(args[0])).append(" has ").append(lines1.length).append(" and ").append(args[1]).append(" has ").append(lines2.length).toString());
	    }

	  //Create a table 2X2
	  int[][] ncontingencyTable = new int[2][2];
	  // Lines are paired by position and only the shorter file's count is compared; extra lines in
	  // the longer file are ignored.
	  int nnumberOfLines = (lines1.length > lines2.length) ? lines2.length : lines1.length;

	  //Read the results, parse it, fill the table
	  for (int i=0; i<nnumberOfLines; i++)
      {
          Line line1 = new Line(lines1[i]);
          Line line2 = new Line(lines2[i]);
          if (line1.m_correctLabel == null || line2.m_correctLabel == null)
              continue;
		  
		  
		  // Both files must list the same items in the same order, which is checked through the
		  // correct label of each pair.
		  if (!line1.m_correctLabel.equals(line2.m_correctLabel))
          {
              End.throwError(new StringBuffer("Correct labels are different:\n").append(line1.m_correctLabel).append(" and ").append(line2.m_correctLabel).toString());
		  }

		  if(line1.m_omatch)
          {
              if(line2.m_omatch)
              {
                  ncontingencyTable[1][1]++;//Both classifiers correct
              }
              else //Only classifier 1 correct
              {
                  ncontingencyTable[0][1]++;
              }
          }
          else
          {
              if(line2.m_omatch)
              {
                  ncontingencyTable[1][0]++;
              }
              else
              {
                  ncontingencyTable[0][0]++; //Both classifiers wrong
              }
          }
	}
    System.out.println("[0][0] => # of simultaneous mistakes of (both) classifiers");
	System.out.println("[1][1] => # of simultaneous correct answers");
	//Display matrix 
	IO.DisplayMatrix(ncontingencyTable);
    //If less than 10 -> Approximation is poor.
    if(ncontingencyTable[0][1]+ncontingencyTable[1][0]<10)
	{
	System.out.println("WARNING!!! The test does not work well in this case:");
	System.out.println("ncontingencyTable[0][1] + ncontingencyTable[1][0] < 10");
	System.out.println("The result below is not adequate!");
	}
	//McNemar
	if(isMcNemarExactTest)
    {
       mcNemarTest(ncontingencyTable,t,alpha);
    }
    else
    {
       mcNemarTest(ncontingencyTable);
    }
  }
  
   /**
   * @param ncontingencyTable 2-X-2 table with the results of two classifiers
   * Not a exact McNemars, because only consider one degree of freedom
	*/
  public static void mcNemarTest(int[][] ncontingencyTable)
   {
	   // Chi-squared with continuity correction, (|b - c| - 1)^2 / (b + c). For the table in main:
	   // (|1005 - 1000| - 1)^2 / 2005 = 16 / 2005 ≈ 0.008, below 3.841.
	   double x =
		   (double)(Math.abs(ncontingencyTable[0][1] - ncontingencyTable[1][0]) - 1);
	   int ndiscordant = ncontingencyTable[0][1] + ncontingencyTable[1][0];
	   x = (ndiscordant == 0) ? 0 : (x * x) / ndiscordant;
	   
	   //Critical value of the chi-squared distribution at 0.05 significance
	   double t = 3.841459;  //95% confidence = 3.841459, df = 1.
	   if(x > t)
	   {
		   Print.dialog(new StringBuffer("Classifiers are NOT equivalent. SIGNIFICANT (0.05).Result: ").append(x).append(" > ").append(t).toString());
	   }
	   else
	   {
		   Print.dialog(new StringBuffer("Classifiers are equivalent. NOT significant (0.05).Result: ").append(x).append(" <= ").append(t).toString());
	   }
   }

  /**
   *
   * @param ncontingencyTable 2-X-2 table with the results of two classifiers
   * @param t = number of tails of the test, 1 or 2.
   * @param alpha == is the significance level, that is, the probability
   * of erroneously rejecting the null hypothesis.alpha value typically used is 0.05.
   */

  public static void mcNemarTest(int[][]  ncontingencyTable,int t,double alpha)
  {
	// In the printed table, Sample 1 is c1/n = (a + c)/n, the share of lines classifier 1 got
	// wrong, and Sample 2 is r1/n = (a + b)/n, the share classifier 2 got wrong.
	if(alpha<= 0 || alpha >=1)
      {
          Print.error("Requires 0 < alpha < 1.");
      }
      //Experiment 1
      int a = ncontingencyTable[0][0];
      //Experiment 2
      int b = ncontingencyTable[0][1];
      //Experiment 3
      int c = ncontingencyTable[1][0];
      //Experiment 4
      int d = ncontingencyTable[1][1];
      //Total of exp 1 and 2
      int r1 = a + b;
      //Total exp 3 and 4
      int r2 = c + d;
      //Total exp 1st and 3rd
      int c1 = a + c;
      //Total exp 2nd and4th
      int c2 = b + d;
      //Total sample <==> n total samples in sample
      int n = c1 + c2;

      //Proportion of successes in sample 1
      double p1 = (double)c1/(double)n;
      //Proportion of successes in sample 2
      double p2 = (double)r1/(double)n;

      double p =  0.5; //Probability under the null hypothesis
      int m = b+c;
      // With m = b + c discordant lines, P sums the binomial probabilities (p = 0.5) of x or more,
      // where x is the larger count. Example: b = 7, c = 2 gives m = 9, x = 7 and P = (36 + 9 + 1)
      // / 512 ≈ 0.0898.
      int x = Math.max(b,c);
      System.out.println(new StringBuffer("x: ").append(x).toString());
      //Probability accumulator
      double P = 0;
      
      //Binomial tail for values >= x
      for(int i = x;i<=m;i++)
      {
          P +=  Math.exp(logNChooseK(m, i) + i*Math.log(p) + (m-i)*Math.log(1-p));
      }
      // Doubling gives the two-tailed value. A t other than 1 or 2 keeps the one-tailed value and
      // prints no verdict below.
      if(t==1)
      {
          //Do not do anything one tailed test
          //We are interested in only one tail of the distribution
      }
      else if(t==2)
      {
          //Factor 2 for two-tailed tests
          P *= 2;
      }


      System.out.println("Table for the McNemar''s exact test.");
      System.out.println("-------------------------------------------");
      System.out.println("      Proportion of success  ");
      System.out.println("--------------------------------");
      System.out.println("    Sample 1        Sample 2           P  ");
      System.out.println("-------------------------------------------");
      System.out.println(" "+ p1 +"   "+ p2 +"   "+ P);
      System.out.println("-------------------------------------------");

      //Selected significance
      if(t==1)
      {
          System.out.println("For a selected one-saided test.");
          System.out.println("With a given significance of: " + alpha);

          if(P > alpha)
          {
              System.out.println("P: " + P);
              System.out.println("The alternative results not significative.");
          }
          else if(P<=alpha)
          {
              System.out.println("P: " + P);
              System.out.println("The alternative results significative.");
          }
      }
      else if(t==2)
      {
          System.out.println("For a selected two-saided test.");
          System.out.println("With a given significance of: " + alpha);
          if(P > alpha)
          {
              System.out.println("The alternative results not significative.");
          }
          else if (P <= alpha)
          {
              System.out.println("The alternative results significative.");
          }
      }
  }


    /**
     * Computes "n choose k" using double-precision floating point.
     * Returns NaN on invalid input.
     *
     * @param n
     * @param k
     * @return
     */
    public static double nChooseK(int n, int k)
    {
        double c = 1.0;
        if(n >= 0 && k >= 0 && n >= k)
        {
            // n_minus_k holds min(n - k, k) and n_minus_k_ holds the max. The loop multiplies the
            // factors above the max, and the result is divided by the smaller factorial: n = 5, k
            // = 2 gives 4 * 5 / 2! = 10.
            int n_minus_k = Math.min(n - k, k);
            int n_minus_k_ = Math.max(n - k, k);
            for (int idx = n_minus_k_; idx < n; idx++)
                c *= (idx + 1);
            c /= factorial(n_minus_k);
        }
        else
            c = Double.NaN;
        return c;
    }

    /**
     * Computes the natural logarithm of "n choose k", which stays finite where nChooseK overflows.
     */
    public static double logNChooseK(int n, int k)
    {
        double c = 0.0;
        for (int idx = 1; idx <= k; idx++)
            c += Math.log(n - k + idx) - Math.log(idx);
        return c;
    }

    /**
     * A lightweight replacement for n!.  Computes n! using
     * double-precision floating point.  Returns NaN on invalid input.
     * @param n
     * @return
     */
    public static double factorial(int n)
    {
        double m = 1.0;
        if (n >= 0)
        {
            // 170! is the largest factorial a double can hold; 171! exceeds Double.MAX_VALUE, so
            // larger n is set to infinity directly.
            if (n <= 170)
            {
                for(int idx = 1; idx <= n; idx++)
                    m *= idx;
            }
            else
                m = Double.POSITIVE_INFINITY;
        }
        else
            m = Double.NaN;
        return m;
    }

	//Computes the difference of two proportions statistic; the result is not used
    public static void differenceOfTwoProportionsTest(int[][] ncontingencyTable)
    {

        //Experiment 1
        int a = ncontingencyTable[0][0];
        //Experiment 2
        int b = ncontingencyTable[0][1];
        //Experiment 3
        int c = ncontingencyTable[1][0];
        //Experiment 4
        int d = ncontingencyTable[1][1];

        //Total of exp 1 and 2
        int r1 = a + b;
        //Total exp 3 and 4
        int r2 = c + d;
        //Total exp 1st and 3rd
        int c1 = a + c;
        //Total exp 2nd and 4th
        int c2 = b + d;
        //Total sample <==> n total samples in sample
        int n = c1 + c2;

        //Proportion of successes in sample 1
        double p1 = (double)c1/(double)n;
        //Proportion of successes in sample 2
        double p2 = (double)r1/(double)n;


        double z = Math.abs(ncontingencyTable[0][1] - ncontingencyTable[1][0])-1;
        z = z/(Math.sqrt(ncontingencyTable[0][1]+ncontingencyTable[1][0]));
    }

    /**
     *This class reads a line, parses it, and stores the relevant information,
     *for instance whether the correct label is the same as the recognized label.
     **/
    private static class Line
    {
        private int m_nindex;
        private String m_recognizedLabel;
        private double m_dbestClassScore;
        private String m_correctLabel;
        private boolean m_omatch;//match boolean value.

        public Line(String line)//Constructor routine assummes one label recognized
        {
            // A null, blank or malformed line keeps the field defaults: m_omatch false and both
            // labels null.
            if (line != null)
            {
				//Return with empty string.
                if (line.trim().equals(""))
                    return;
                StringTokenizer stringTokenizer = new StringTokenizer(line);
                //Lines have 4 tokens (with distribution) or 3 tokens (without)
                //For other classifiers the score is set to not a number
                if ((stringTokenizer.countTokens() != 4) 
					&&	(stringTokenizer.countTokens() != 3))
                {
                    System.err.println(new StringBuffer("Error parsing: ").append(line).toString());
                    return;
                }
                m_nindex = Integer.parseInt(stringTokenizer.nextToken());
                m_recognizedLabel = stringTokenizer.nextToken();
                //margin value available (score and correct label remain)
                if(stringTokenizer.countTokens() == 2) {
                    m_dbestClassScore = Double.parseDouble(stringTokenizer.nextToken());
                } else {
                //distribution not available;
                m_dbestClassScore = Double.NaN;
                }
                m_correctLabel = stringTokenizer.nextToken();
                m_omatch = false;
                if (m_recognizedLabel.equals(m_correctLabel))
                {
                    m_omatch=true;//True when correctLabel agrees with its recognized label
                }
            }
        }
    }
}
