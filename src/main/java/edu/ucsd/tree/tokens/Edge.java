package edu.ucsd.tree.tokens;

/**
 * An edge of a network: an input symbol, a probability (a count while a network is built) and
 * one or more destinations, each with an output symbol and a score. Edges are ordered by their
 * input, the order VertexG keeps its edges in; equals and hashCode stay Object's.
 */
public abstract class Edge implements Comparable
{
	public int m_nid;			// edge id
	public short m_input;		// input symbol; -1 for a backoff link
	public float m_fedgeProbability;

	protected Edge(int id, short input, float edgeProb)
	{
		m_nid = id;
		m_input = input;
		m_fedgeProbability = edgeProb;
	}

	public abstract int getNumberOfVertices();

	public abstract OutputContext getOutputContext(int index);

	public abstract void setVertexProbability(int index, float score);

	protected abstract void setVertex(int index, Vertex v);

	/**
	 * Returns the edge that replaces this one, with the destination added.
	 */
	public abstract Edge addDestination(short output, Vertex v);

	public abstract void scaleProbabilities(float bias, boolean isLog);

	/**
	 * Creates the edge class that fits the number of destinations.
	 */
	public static Edge getEdge(short input, short[] output, float edgeProb,
			float[] vertProb, Vertex[] vert, int id)
	{
		switch (output.length) {
		case 1:
			if (output[0] < 0)
				return new Edge1NO(input, edgeProb, vert[0], id);
			return new Edge1(input, output[0], edgeProb, vert[0], id);
		case 2:
			return new Edge2(input, output, edgeProb, vertProb, vert, id);
		case 3:
			return new Edge3(input, output, edgeProb, vertProb, vert, id);
		default:
			return new EdgeN(input, output, edgeProb, vertProb, vert, id);
		}
	}

	/**
	 * Orders edges by input symbol.
	 */
	public int compareTo(Object o)
	{
		return m_input - ((Edge)o).m_input;
	}

	/**
	 * One destination of an edge.
	 */
	public static class OutputContext
	{
		public short m_output;
		public Vertex m_vertex;
		public float m_fscore;

		public OutputContext(short output, Vertex vertex, float score)
		{
			m_output = output;
			m_vertex = vertex;
			m_fscore = score;
		}
	}
}
