package edu.ucsd.util;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/** A general utility library of mathematical functions.
 * Intended for functions that are too general for throwing
 * under the carpet inside a class, but too specific to warrant a
 * library of their own.
 */
public class GeneralMath{

  /**
    * Checks whether the input number  <tt>n</tt> is prime.
    * @param n The number which is to be checked for primality.
    * @return True if the number is prime, false otherwise.
    */
  public static boolean isPrime(int n){

    // Catches 2 and every value below it, including 0, 1 and negatives.
    if(n <= 2){
      if(n == 2)
        return true;
      else
        return false;
    };

    if(n%2 == 0)
      return false;

    // Testing odd divisors up to floor(sqrt(n)) suffices. For n=25, end=5, and 5 divides it.
    int end = (int)Math.sqrt(n);
    for(int i = 3;i<=end;i+=2)
      if(n % i == 0)
        return false;
    return true;
  };

  /** Returns the next prime number (greater than or equal to)
    * the input number <tt>n</tt>.
    * The input number does not have to be a prime.
    * @param n Input number (may be prime).
    * @return The smallest prime number not less than <tt>n</tt>.
    */
  public static int getNextPrime(int n){

    // Inputs below 2 climb up to 2.
    for(;!isPrime(n); n++);
    return n;
  };

  /**
    * Returns the previous prime number (less than or equal to )
    * the input number <tt>n</tt>.
    * The input number may or may not be prime.
    * @param n Input number (may be prime).
    * @return The previous prime number.
    */
  public static int getPreviousPrime(int n){

    // Any n below 3 gives 2, even though 2 is then greater than n.
    if(n < 3)
      return 2;

    for(;!isPrime(n); n--);
    return n;
  };

  /** Solves the second order equation <tt>a x^2 + b x + c = 0</tt>.
    * The function does not handle complex roots.
    *
    * @param a The first coefficient.
    * @param b The second coefficient.
    * @param c The third coefficient.
    * @return The roots of the equation.
    */
  public static double[] solveSecondOrderEquation(double a, double b, double c){

    double[] roots = new double[2];
    solveSecondOrderEquation(a,b,c,roots);
    return roots;
  };

  /** Solves the second order equation <tt>a x^2 + b x + c = 0</tt>,
    * and puts the two roots in the input vector <tt>roots</tt>.
    * The function does not handle complex roots.
    *
    * @param a The first coefficient.
    * @param b The second coefficient.
    * @param c The third coefficient.
    * @param roots Vector storing the two roots
    */
  public static void solveSecondOrderEquation(double a, double b, double c, double[] roots){


    // With a == 0 the equation is linear, and both roots are set to -c/b.
    if(a == 0){
      if(b == 0){
        System.err.println("ERROR: Tried to call second order equation a f(x) = x^2 + b x + c with both coefficients a and b equal to 0");
        roots = (double[])null;
        return;
      };
      roots[0] = - c / b;
      roots[1] = roots[0];
      return;
    };
    double delta =b*b - 4.0d * a*c;
    if(delta < 0){
      roots[0] = Double.NaN;
      roots[1] = roots[0];
      return;
    };
    // Holds 1/(2a). Example: a=1, b=-3, c=2 give delta=1 and roots 2 and 1.
    double dtemp = 1.0/a/2.0;
    // A zero discriminant gives a double root, stored in both slots.
    if(delta == 0){
      roots[0] = -b * dtemp;
      roots[1] =  roots[0];
      return;
    };
    double sqrtDelta = Math.sqrt(delta);
    roots[0] = dtemp * (-b + sqrtDelta);
    roots[1] = dtemp * (-b - sqrtDelta);
    return;
  };

  /** Main function used to test the above tools.
    */
  public static void main(String []args){

    int n=1000003;
    if(args.length == 1)
      n = Integer.parseInt(args[0]);


    if(isPrime(n))
      System.out.println(new StringBuffer().append(n).append(" is prime").toString());
    else
      System.out.println(new StringBuffer().append(n).append(" is not prime").toString());
    // The "next prime" printed is the first prime not below 2n, not below n.
    System.out.println(new StringBuffer().append("Next prime is ").append(getNextPrime(2*n)).toString());
  };

  /** Inverts, in-place, a lower triangular matrix
   * (with no pivoting!).
   */
  public static void invertLowerTriangularMatrix(double [][]dmatrix){

    int n = dmatrix.length;
    for(int i=0;i<n;i++){
      if(dmatrix[i][i] == 0){
        Print.error("Singular lower-triangular matrix passed for inversion");
        End.exit(0);
      };
      // The j order must rise. Entry [i][j] reads [i][k] for k>=j, which are not yet overwritten,
      // and rows k<i, which are already inverted.
      for(int j=0;j<i;j++){
        double dtemp=0;
        for(int k=j;k<i;k++)
          dtemp -= dmatrix[i][k]*dmatrix[k][j];
        dmatrix[i][j]=dtemp/dmatrix[i][i];
      };
      // The diagonal is inverted last, because the loop above divides by its original value. Example:
      // [[2,0],[4,4]] becomes [[0.5,0],[-0.5,0.25]].
      dmatrix[i][i] = 1.0d/dmatrix[i][i];
    };
  };

  /** Inverts, in-place, an upper triangular matrix
   * (with no pivoting!).
   */
  public static void invertUpperTriangularMatrix(double [][]dmatrix){

    int n = dmatrix.length;
    for(int i=0;i<n;i++){
      if(dmatrix[i][i] == 0){
        Print.error("Singular upper-triangular matrix passed for inversion");
        End.exit(0);
      }
      // This mirrors the lower case column by column. Column i reads [k][i] for k>=j before they
      // are overwritten.
      for(int j=0;j<i;j++){
        double dtemp=0;
        for(int k=j;k<i;k++)
          dtemp -= dmatrix[k][i]*dmatrix[j][k];
        dmatrix[j][i]=dtemp/dmatrix[i][i];
      }
      dmatrix[i][i] = 1.0d/dmatrix[i][i];
    }
  };

  /**
   * Transposes in-place a square matrix stored in the input
   * two-dimensional array.
   */
  public static void transposeSquareMatrix(double []dmatrix[]){

    int n=dmatrix.length;
    for(int i=0;i<n;i++){
      if(dmatrix[i].length != n) {
        Print.error("Not a square matrix!");
        End.exit(0);
      };
      // Only j<i is visited, so each pair is swapped once. Visiting all j would swap every pair
      // back.
      for(int j=0;j<i;j++) {
        double dtemp=dmatrix[i][j];
        dmatrix[i][j]=dmatrix[j][i];
        dmatrix[j][i]=dtemp;
      }
    }
  }
};
