/*
 * Loads a network and accepts it only if every word output leads back to the root and every other
 * path from the root runs through unnamed vertices forming a tree; otherwise the program exits.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

 /**
    Recurrent Network
    */
public class RecurrentNetwork extends Network{
   public RecurrentNetwork( String filename ){
      super( filename, false );
      checkIfRecurrent();
   }
   private void checkIfRecurrent(){
      boolean valid = isValid( m_root );
      if( valid )
         Print.dialog( "This is one fine recurrent network" );         
      else{
         Print.error( "Who you foolin' man? this is not a recurrent network." );
         End.exit();
      }
   }
   /**
    * Checks recursively from v: a context with an output must return to m_root, and one without
    * must lead to an existing vertex with a negative ID that passes the same check. A vertex with
    * a non-negative ID counts as named and fails, and the first failure found stops the walk.
    */
   private boolean isValid( Vertex v ){
      int nedges = v.getNumberOfEdges();
      for( int i = 0 ; i < nedges ; i ++ ){
         Edge e = v.getEdge( i );
         int nv = e.getNumberOfVertices();
         for( int j = 0 ; j < nv ; j ++ ){
            Edge.OutputContext oc = e.getOutputContext( j );            
            if( oc.m_output >= 0 && oc.m_vertex != m_root ){
               return false;
            }
            if( oc.m_output < 0 ){
               // Prints where a context without a vertex was found; such a network is not valid.
               if( oc.m_vertex == null ){
                  Print.dialog("number of vertices: " + nv + " and this is#: " + j + ", ID= " + v.getID() + ", nedges= " + nedges + ", edge= " + i);
                  return false;
               }
               int id = oc.m_vertex.getID();
               if( id >= 0 ){
                  Print.dialog( "Recurrent network must be tree. ID-ed vertex found." );
                  return false;
               }else
                  if( !isValid( oc.m_vertex ) )
                     return false;
            }
         }
      }
      return true;
   }
}
