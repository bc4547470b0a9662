package edu.ucsd.util;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.Hashtable;

/** <tt>EditDistance</tt> implements the simple edit distance
* (string to string correction).
*/
public class EditDistance{

  // Weight of insertions/deletions/substitutions.
  private float m_fINS, m_fSUB, m_fDEL;

  /**
   * Counts and score for one cell of the distance table. The counts follow the cheapest path to
   * that cell.
   */
  public static class DistanceInfo{
    public int insertions, deletions, substitutions;
    public float score;

    public DistanceInfo(int INS, int SUB, int DEL, float value){
      insertions = INS;
      substitutions = SUB;
      deletions = DEL;
      score = value;
    };

    public DistanceInfo(){
      insertions = 0;
      substitutions = 0;
      deletions = 0;
      score = 0;
    };
  };

  public EditDistance(float INS, float SUB, float DEL){

    m_fINS = INS;
    m_fSUB = SUB;
    m_fDEL = DEL;
  };

  /** Compute the simple edit distance between the two input
   * vectors <tt>x</tt> and <tt>y</tt>,
   * using a constant weight for insertions/deletions/substitutions.
   * <br>
   * Computes the table of distances row by row, keeping only two
   * rows in memory.
   * @param x The first vector of the two
   * @param y The second one
   * @return A simple structure containing the numbers of the insertions,
   *         substitutions, and deletions of symbols, needed to obtain
   *         y from x under the edit distance, as well as the score
   *         (which is the minimum possible edit distance with the specific
   *         weights under which the two vectors have been compared).
   */
  public DistanceInfo evaluateDistance(short []x, short []y){

    // Cell k of a row describes x[0..i) against y[0..k). Row 0 costs k deletions, because here a
    // "deletion" consumes a y symbol and an "insertion" consumes an x symbol.
    DistanceInfo[] current = new DistanceInfo[y.length+1];
    DistanceInfo[] previous;

    // Example with all weights 1: x={1,2,3} and y={1,3} give 1 insertion and a score of 1.
    for(int k=0;k<=y.length;k++)
      current[k] = new DistanceInfo(0,0,k, k*m_fDEL);

    for(int i=1; i<=x.length; i++){
      // Only two rows are kept. current[k-1] is already final for this row when it is read at line
      // 392.
      previous = current;
      current = new DistanceInfo[y.length+1];
      // Column 0 pays for i insertions, one per x symbol consumed.
      current[0] = new DistanceInfo(previous[0].insertions+1,
                                    previous[0].substitutions,
                                    previous[0].deletions,
                                    previous[0].score + m_fINS);
      for(int k=1; k<=y.length;k++){
        // The diagonal is taken first, so on equal scores it wins. Insertion and deletion replace
        // it only when strictly cheaper.
        if(x[i-1] == y[k-1]){
          current[k] = new DistanceInfo(previous[k-1].insertions,
                                        previous[k-1].substitutions,
                                        previous[k-1].deletions,
                                        previous[k-1].score);
        }
        else{
          current[k] = new DistanceInfo(previous[k-1].insertions,
                                        previous[k-1].substitutions+1,
                                        previous[k-1].deletions,
                                        previous[k-1].score + m_fSUB);
        };
        if(previous[k].score + m_fINS < current[k].score){
          current[k].insertions = previous[k].insertions +1;
          current[k].substitutions = previous[k].substitutions;
          current[k].deletions = previous[k].deletions;
          current[k].score = previous[k].score + m_fINS;
        };
        if(current[k-1].score + m_fDEL < current[k].score){
          current[k].insertions = current[k-1].insertions;
          current[k].substitutions = current[k-1].substitutions;
          current[k].deletions = current[k-1].deletions + 1;
          current[k].score = current[k-1].score + m_fDEL;
        };
      };
    };
    return current[y.length];
  };
  /** Compute the simple edit distance between the two input
   * vectors  <tt>x</tt> and  <tt>y</tt>,
   * using a constant weight for insertions/deletions/substitutions.
   * This varian looks for matches of the objects ignoring,
   * their capitalization.
   * <br>
   * Computes the table of distances row by row, keeping only two
   * rows in memory.
   * @param x The first vector of the two
   * @param y The second one
   * @return A simple structure containing the numbers of the insertions,
   *         substitutions, and deletions of symbols, needed to obtain
   *         y from x under the edit distance, as well as the score
   *         (which is the minimum possible edit distance with the specific
   *         weights under which the two vectors have been compared).
   */
  public DistanceInfo evaluateDistance(String []x, String []y){

    DistanceInfo[] current = new DistanceInfo[y.length+1];
    DistanceInfo[] previous;

    for(int k=0;k<=y.length;k++)
      current[k] = new DistanceInfo(0,0,k, k*m_fDEL);

    for(int i=1; i<=x.length; i++){
      previous = current;
      current = new DistanceInfo[y.length+1];
      current[0] = new DistanceInfo(previous[0].insertions+1,
                                    previous[0].substitutions,
                                    previous[0].deletions,
                                    previous[0].score + m_fINS);
      for(int k=1; k<=y.length;k++){
        // Matching ignores case, so "The" and "the" cost nothing.
        if(x[i-1].equalsIgnoreCase(y[k-1])){
          current[k] = new DistanceInfo(previous[k-1].insertions,
                                        previous[k-1].substitutions,
                                        previous[k-1].deletions,
                                        previous[k-1].score);
        }
        else{
          current[k] = new DistanceInfo(previous[k-1].insertions,
                                        previous[k-1].substitutions+1,
                                        previous[k-1].deletions,
                                        previous[k-1].score + m_fSUB);
        };
        if(previous[k].score + m_fINS < current[k].score){
          current[k].insertions = previous[k].insertions +1;
          current[k].substitutions = previous[k].substitutions;
          current[k].deletions = previous[k].deletions;
          current[k].score = previous[k].score + m_fINS;
        };
        if(current[k-1].score + m_fDEL < current[k].score){
          current[k].insertions = current[k-1].insertions;
          current[k].substitutions = current[k-1].substitutions;
          current[k].deletions = current[k-1].deletions + 1;
          current[k].score = current[k-1].score + m_fDEL;
        };
      };
    };
    return current[y.length];
  };
  /** Computes the minimum edit distance between the vectors
   * <tt>x</tt> and <tt>y</tt>, using the weights of this
   * object, and return the operations needed to
   * transform the vector <tt>y</tt> to <tt>x</tt>.
   * <p>
   * Note that we are assuming the operations are performed in x.
   * @param x First vector of two
   * @param y Second one
   * @param insertions Set of insertions and their multiplicities,
   *        needed to transform y to x, following the minimum edit-distance path.
   * @param substitutions Set of substitutions and their multiplicities,
   *        needed to transform y to x, following the minimum edit-distance path.
   *        The substitution of y[m] with x[n] is indicated by the string
   *        y[m]+"->"+x[n], because we consider the x vector as the source,
   *        and the y one as the target.
   * @param deletions Set of deletions and their multiplicities,
   *        needed to transform y to x, following the minimum edit-distance path.
   */
  public DistanceInfo evaluateDistance(String []x, String []y,
                                       Hashtable insertions,
                                       Hashtable substitutions,
                                       Hashtable deletions){

    DistanceInfo[] current = new DistanceInfo[y.length+1];
    DistanceInfo[] previous;
    // Each cell records the last step on its cheapest path: 1 insertion, 2 match, 3 substitution,
    // 4 deletion. Row 0 is all deletions. The backtrack never reads cell [0][0], because it stops
    // when i+k reaches 0.
    int [][]transition = new int[x.length+1][y.length+1];

    for(int k=0;k<=y.length;k++){
      current[k] = new DistanceInfo(0,0,k, k*m_fDEL);
      // The codes must stay in step with the switch below.
      transition[0][k] = 4;
    };
    for(int i=1; i<=x.length; i++){
      previous = current;
      current = new DistanceInfo[y.length+1];
      current[0] = new DistanceInfo(previous[0].insertions+1,
                                    previous[0].substitutions,
                                    previous[0].deletions,
                                    previous[0].score + m_fINS);
      transition[i][0] = 1;
      for(int k=1; k<=y.length;k++){
        if(x[i-1].equalsIgnoreCase(y[k-1])){
          current[k] = new DistanceInfo(previous[k-1].insertions,
                                        previous[k-1].substitutions,
                                        previous[k-1].deletions,
                                        previous[k-1].score);
          transition[i][k] = 2;
        }
        else{
          current[k] = new DistanceInfo(previous[k-1].insertions,
                                        previous[k-1].substitutions+1,
                                        previous[k-1].deletions,
                                        previous[k-1].score + m_fSUB);
          transition[i][k] = 3;
        };
        if(previous[k].score + m_fINS < current[k].score){
          current[k].insertions = previous[k].insertions +1;
          current[k].substitutions = previous[k].substitutions;
          current[k].deletions = previous[k].deletions;
          current[k].score = previous[k].score + m_fINS;
          // Each override also rewrites the code, so the backtrack follows the path whose counts
          // are returned.
          transition[i][k] = 1;
        };
        if(current[k-1].score + m_fDEL < current[k].score){
          current[k].insertions = current[k-1].insertions;
          current[k].substitutions = current[k-1].substitutions;
          current[k].deletions = current[k-1].deletions + 1;
          current[k].score = current[k-1].score + m_fDEL;
          transition[i][k] = 4;
        };
      };
    };
    // Now, read off the values of the insertions, deletions, and substitutions,
    // following the transition values of the matrix transition
    int i = x.length, k = y.length;

    // Walking back from [x.length][y.length] reaches [0][0], since every code moves i, k or both
    // down by one.
    while(i + k > 0){
      switch(transition[i][k]){

      case 1: //Insertion
        i--;
        // The tables are added to, never cleared, so counts build up over repeated calls. Keys map
        // to Integer counts.
        if(insertions.containsKey(x[i])){
          int tmp = ((Integer)insertions.get(x[i])).intValue();
          insertions.put(x[i],new Integer(tmp + 1));
        }
        else
          insertions.put(x[i], new Integer(1));
        break;

      case 2: //Match
        i--;k--;break;

      case 3: //Substitution
        i--;k--;
        // Key format is y-symbol "->" x-symbol. Example: y[k]="a" and x[i]="b" give "a->b".
        String key = new StringBuffer(String.valueOf(y[k])).append("->").append(x[i]).toString();
        if(substitutions.containsKey(key)){
          int tmp = ((Integer)substitutions.get(key)).intValue();
          substitutions.put(key,new Integer(tmp + 1));
        }
        else
          substitutions.put(key, new Integer(1));
        break;

      case 4: //Deletion
        k--;
        if(deletions.containsKey(y[k])){
          int tmp = ((Integer)deletions.get(y[k])).intValue();
          deletions.put(y[k],new Integer(tmp + 1));
        }
        else
          deletions.put(y[k], new Integer(1));
        break;

      default:
        Print.error("Error in backtracking the edit distance");
        End.exit();
      }
    };

    return current[y.length];
  };
};
