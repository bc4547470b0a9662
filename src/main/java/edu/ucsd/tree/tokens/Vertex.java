package edu.ucsd.tree.tokens;

/**
 * A vertex of a network, holding its outgoing edges. equals and hashCode stay Object's.
 */
public abstract class Vertex
{
	public abstract Edge getEdge(int index);

	public abstract Edge[] getEdges();

	public abstract int getNumberOfEdges();

	/**
	 * Returns the vertex that holds the edge: this one, or a replacement.
	 */
	public abstract Vertex addEdge(Edge e);

	public abstract EdgeIndex containsInput(short in);

	public abstract int getID();

	/**
	 * A vertex with an ID and its edges set later (the constructors are protected).
	 */
	public static VertexG newVertexG(int id)
	{
		return new VertexG(id);
	}

	/**
	 * A vertex without ID holding the given edges.
	 */
	public static VertexN newVertexN(Edge[] edges)
	{
		return new VertexN(edges);
	}
}
