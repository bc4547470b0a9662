package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
* Class implementing the (non-trivial )vertices of the trie.
* Their edges are allocated at run-time.
*
* @see Vertex
* @see VertexG
*/
public class VertexN extends Vertex{

  private Edge m_edges[];           //Edges, sorted by input symbol

  /**
   * At least three edges are required, so m_edges is never null or empty here. The array is stored
   * as given and must be sorted by m_input.
   */
  protected VertexN(Edge[] edges){

    if(edges == null || edges.length < 3){
      Print.error("Empty (or small) array passed to VertexN constructor.");
      End.exit(0);
    };
    m_edges = edges;
  };

  public Edge getEdge(int index){

    if(index < 0 || index >= m_edges.length){
      Print.error(new StringBuffer("Illegal index value: ").append(index).append(", when vertex contains: ").append(m_edges.length).append(" edges.").toString());
      End.exit(0);
    };
    return m_edges[index];
  };

  public Edge[] getEdges(){
    return m_edges;
  };

  public int getNumberOfEdges(){
    return m_edges.length;
  };

  /**
   * These vertices carry no ID, so every call gives -1.
   */
  public int getID(){
    return -1;
  };

  public Vertex addEdge(Edge e){

    int numEdges, i;
    Edge [] newExtension;

    // No null check is needed, because the constructor guarantees a non-empty array.
    numEdges = m_edges.length;
    newExtension = new Edge[numEdges+1];
    i = 0;
    // The strict > places a new edge before any existing edge with the same input, keeping the
    // array sorted.
    while(i < numEdges && e.m_input > m_edges[i].m_input)
      newExtension[i] = m_edges[i++];
    newExtension[i] = e;
    while(i < numEdges){
      i++;
      newExtension[i] = m_edges[i-1];
    };
    //Replace the old table by the new one.
    m_edges = newExtension;

    return this;
  };

  /**
  * Checks whether the symbol in exists on the list of
  * e edges of this vertex.
  * If the symbol exists, returns the boolean 'true' in the
  * oexists part, and the index in the nindex part of the
  * returned EdgeIndex structure.
  * If the symbol does not exist, returns the appropriate index
  * in the nindex part of the returned EdgeIndex structure.
  * A call to addEdge(),using this calculated index, will hence insert
  * the new edge in the correct position.
  */
  public EdgeIndex containsInput(short in){
    int L,R,next;
    // The defaults (index 0, not found) are the answer when in is at or below the first edge's
    // input.
    EdgeIndex result = new EdgeIndex(0,false);

    //The binary search starts here
    L=0;
    R = m_edges.length -1;
    //We first check whether the symbol
    //is the minimum or the maximum of the
    //range [L,R]
    if(m_edges[0].m_input >= in){
      if(m_edges[0].m_input == in)
        result.oexists = true;
      return result;
    };

    // After these two checks, m_edges[L] < in < m_edges[R] holds, which the loop keeps.
    if(m_edges[R].m_input <= in){
      if(m_edges[R].m_input == in){
        result.oexists = true;
        result.nindex = R;
      }
      else
        result.nindex = R+1;
      return result;
    };
    //Do a binary search
    next = (L+R)/2;
    // The loop ends when R == L+1, and R is then the insertion index. Example: inputs {2,5,9} and
    // in=7 give L=1, R=2, and a result of 2, not found.
    while ( next > L){
      if(m_edges[next].m_input == in){
        result.nindex = next;
        result.oexists=true;
        return result;
      };
      if(m_edges[next].m_input < in){
        L = next;
      };
      if(m_edges[next].m_input > in){
        R = next;
      };
      next = (L+R)/2;
    };

    /* We reached the boundary values of L and R,
    * at which the value of the range [L,R) is strictly
    * between the node values
    */
    result.nindex = R;
    return result;
  };

};
