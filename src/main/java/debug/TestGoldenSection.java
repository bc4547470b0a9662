/*
 * Supplies objective functions to GoldenSection and PowellSearch, which each get this object as
 * their ExtremumFinder; main runs a two-dimensional Powell minimization whose every evaluation
 * calls back into evaluateFunction(double[]). Only the polynomial constructor sets p, so the
 * one-argument evaluateFunction needs an instance built that way.
 */
package debug;

import edu.ucsd.asr.Print;
import edu.ucsd.tree.ExtremumFinder;
import edu.ucsd.tree.GoldenSection;
import edu.ucsd.tree.PowellSearch;

import java.util.ArrayList;
import java.util.Random;

public class TestGoldenSection implements ExtremumFinder
{

  public TestGoldenSection(double[] poly)
  {
    p = poly;
    search = new GoldenSection( this );
  }

  public TestGoldenSection(double[] minVal,
                           double[] maxVal)
  {
    psearch = new PowellSearch( minVal.length, this, minVal, maxVal );
  }

  public static void main(String[] args)
  {
    rand = new Random();
    
    TestGoldenSection tgs;
    double[] minVal, maxVal;
    int dim = 2;
    
    minVal = new double[2];
    minVal[0] = -3;
    minVal[1] = -3;
    maxVal = new double[2];
    maxVal[0] = 5;
    maxVal[1] = 5;
    
    tgs = new TestGoldenSection(minVal, maxVal);
    ArrayList searchDirec = new ArrayList();
    double[] dir1 = { 1, 0 };
    double[] dir2 = { 0, 1 };
    searchDirec.add(dir1);
    searchDirec.add(dir2);
    double[] startPoint = new double[dim];
    // 4*(u - .5) with u in [0,1) puts each start coordinate in [-2, 2), inside the [-3, 5] box
    // given to PowellSearch.
    startPoint[0] = 4.*(rand.nextDouble()-.5);
    startPoint[1] = 4.*(rand.nextDouble()-.5);
    Print.dialog("x0 = " + startPoint[0] + "\ty0 = " + startPoint[1]);
    
    // Searches along the two unit axes from the random start with tolerance .0001; getCounter then
    // reports how many evaluations were made.
    PowellSearch.HyperPoint hp = tgs.psearch.findMinimum(startPoint, searchDirec, .0001);
    Print.dialog("minimum found at x = " + hp.getPosition()[0] + "\ty = " + hp.getPosition()[1] + "\twith score = " + hp.getValue());
    Print.dialog("number of evaluations: " + tgs.psearch.getCounter());


  }

  /* (non-Javadoc)
   * @see edu.ucsd.tree.ExtremumFinder#evaluateFunction(double)
   */
  public double evaluateFunction(double x)
  {
    int i;
    double sum;

    // Horner evaluation of the polynomial at x-1, shifted up by one
    x -= 1;
    sum = p[0] * x;
    for (i = 1; i < (p.length-1); i++) sum = (sum + p[i]) * x;
    // Horner form with the last coefficient as constant: for p = {1, 0, 0} and x = 3, x - 1 = 2,
    // sum goes 2, 4, 4, and 5 is returned.
    sum = sum + p[p.length-1];

    return sum + 1;
  }

  public double evaluateFunction(double[] p)
  {
    double x = p[0], y = p[1];
    return poly2(x, y);
  }
  
  private double poly1(double x, double y)
  {
    return Math.pow( x, 4 ) + Math.pow( y, 4 ) - 4*x*y;
  }
  
  private double poly2(double x, double y)
  {
    // For x = 1, y = 1 this gives 1 * 1 * e^0 = 1; every call also prints its point and value.
    double score = (double)x*Math.pow( y, 2 )*Math.exp( x-y );
    Print.dialog("x = " + x + "\ty = " + y + "\tf = " + score);
    return score;
  }
  
  private double poly3(double x, double y)
  {
    double score = Math.pow(x, 2)*Math.pow( y, 3 )*(x+y-6);
    Print.dialog("x = " + x + "\ty = " + y + "\tf = " + score);
    return score;
  }
  
  private double[] p;
  private GoldenSection search;
  private PowellSearch psearch;
  private static Random rand;

}
