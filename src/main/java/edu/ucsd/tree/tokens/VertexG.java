package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

/**
* Class implementing trivial vertices (edges are preallocated),
* with global enumeration.
*
* @see Vertex
*/
public class VertexG extends Vertex{
  
  /* Number (ID) used to store the vertex in a vertex array
  */
  protected int m_nid;

  protected Edge []m_edges;                //Pointers to Edges

  protected VertexG(int id){
    m_nid = id;
    m_edges = null;
  };

  public Edge getEdge(int index){

    if(m_edges == null || index < 0 || index >= m_edges.length){
      Print.error(new StringBuffer("Nonexising edge request: ").append(index).toString());
      End.exit(0);
    }

    return m_edges[index];
  };

  /**
   * Returns the internal array itself, so changes made by the caller alter this vertex. May be
   * null.
   */
  public Edge[] getEdges(){

    return m_edges;
  };

  public int getNumberOfEdges(){
    if(m_edges == null)
      return 0;

    return m_edges.length;
  };

  /**
   * The array is stored as given. It must be sorted by m_input, or containsInput() returns wrong
   * indices.
   */
  public void setEdges(Edge []edges){
    m_edges = edges;
  };

  public void setEdge(int index, Edge edge){
    if(m_edges == null || index < 0 || index >= m_edges.length){
      Print.error(new StringBuffer("Nonexising edge request: ").append(index).toString());
      End.exit(0);
    }
    m_edges[index] = edge;
  };

  /** Inserts the Edge into the list of edges
  * sorted following the symbol value.
  * Assumes that no edell symbol will occur
  * twice on the list
  */
  public Vertex addEdge(Edge e){
    // Each call copies into a new array one longer, so n insertions cost O(n^2) in all.
    int numEdges, i;
    Edge [] newExtension;

    if(m_edges != null){
      numEdges = m_edges.length;
      newExtension = new Edge[numEdges+1];
      i = 0;
      // The strict > places a new edge before any existing edge with the same input.
      while(i < numEdges && e.m_input > m_edges[i].m_input)
        newExtension[i] = m_edges[i++];
      newExtension[i] = e;
      while(i < numEdges){
        i++;
        newExtension[i] = m_edges[i-1];
      };
      //Replace the old table by the new one.
      m_edges = newExtension;
    }
    else{
      m_edges = new Edge[1];
      m_edges[0] = e;
    };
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
    // The defaults (index 0, not found) are the answer for a vertex with no edges.
    EdgeIndex result = new EdgeIndex(0,false);

    if(m_edges == null)
      return result;

    if(m_edges.length == 1){
      if(m_edges[0].m_input == in)
        result.oexists = true;
      else if(m_edges[0].m_input < in)
        result.nindex = 1;
      return result;
    };

    //The binary search starts here
    L=0;
    R = m_edges.length - 1;
    //We first check whether the symbol
    //is the minimum or the maximum of the
    //range [L,R]
    if(m_edges[0].m_input >= in){
      if(m_edges[0].m_input == in)
        result.oexists = true;
      return result;
    };

    // After these two checks, m_edges[L] < in < m_edges[R] holds for the search below.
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
    // The loop ends when R == L+1. Example: inputs {2,5,9} and in=7 give next=1, so L=1. next then
    // stays at 1, and the result is index 2, not found.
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

  public int getID(){

    return m_nid;
  };

  public void removeID(){
    // -1 is the same value VertexN.getID() always returns.
    m_nid = -1;
  };
};
