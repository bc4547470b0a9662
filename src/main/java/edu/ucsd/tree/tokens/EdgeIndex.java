package edu.ucsd.tree.tokens;

/**
 * Result of Vertex.containsInput: whether an edge with the input exists, and its index (or
 * where it would go).
 */
public class EdgeIndex
{
	public int nindex;
	public boolean oexists;

	public EdgeIndex(int nindex, boolean oexists)
	{
		this.nindex = nindex;
		this.oexists = oexists;
	}
}
