/*
 * Provides the sort key for the decoder's active-edge TreeMaps: a score paired with an edge, and a
 * comparator ordering them by ascending score.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.Edge;

import java.util.Comparator;

/**
 * Equal scores with equal edges compare as 0, so a new node built from an edge and its stored
 * score finds the existing key. Ties between different edges fall back to edge hash codes, then
 * node identity hashes; a remaining tie, or a non-RBTNode argument, ends the program.
 */
class RBTNode implements Comparator{
  Edge m_edge;
  float m_value;
  /**
   * Instance the decoder passes as the Comparator for its TreeMaps.
   */
  public static final RBTNode m_initializer = new RBTNode( null, 0.0f );
  
  public RBTNode( Edge edge, float probability ){
    m_edge = edge;
    m_value = probability;
  }
  
  public boolean equals( Object x ){
    try{
      return( m_edge.equals( ( (RBTNode)x ).m_edge )&&( m_value == ( (RBTNode)x ).m_value ) ? true : false );
    }catch( ClassCastException e ){
      e.printStackTrace();
      Print.error( "Used non RBTNode class as argument in RBTNode.equals()!" );
      End.exit();
      return false;
    }
  }

  public int compare( Object x, Object y ){
    try{
      RBTNode rbtx = (RBTNode)x;
      RBTNode rbty = (RBTNode)y;
      float f = ( rbtx.m_value - rbty.m_value );
      int n;

      if( f != 0 )
	return(( f > 0 )? 1 : -1 );
      else{      
        if( rbtx.m_edge.equals( rbty.m_edge ) )
          return 0;
        n = rbtx.m_edge.hashCode() - rbty.m_edge.hashCode(); 
        if( n != 0 )
          return n;            
        n = rbtx.hashCode() - rbty.hashCode();
        if( n != 0 )
          return n;
        Print.error( "Unexpected error; equal probability, equal hashcode, different node" );
        Print.error( "Please try again!" );
        End.exit();
        return 0;
      }
     }catch( ClassCastException e ){
      e.printStackTrace();
      Print.error("Used non RBTNode class as argument in RBTNode.compare()!");
      End.exit();
      return 0;
    }
  }
}
