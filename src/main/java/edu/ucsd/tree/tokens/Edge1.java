/*
 * An edge with a single destination, holding one output value and one vertex alongside the input,
 * probability and id kept by the base Edge. Index 0 is the only valid destination; any other index
 * is reported through Print.error and End.exit. addDestination does not grow this object but
 * builds a two-destination edge through the inherited getEdge, so callers must keep the returned
 * edge.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge1 extends Edge {
	private short m_output; // Output for destination
	private Vertex m_vertex;

	public Edge1(short input, short output, float edgeProb, Vertex vert, int id) {
		super(id, input, edgeProb);
		m_output = output;
		m_vertex = vert;

	}

	public int getNumberOfVertices() {
		return 1;
	}

	public OutputContext getOutputContext(int index) {
		if (index != 0) {
			Print.error("Wrong index for Edge1 class: " + index);
			End.exit(0);
		}
		return new OutputContext(m_output, m_vertex, 0.0f);
	}

	/**
	 * No per-vertex score is stored, so apart from the index check the given score is not kept.
	 */
	public void setVertexProbability(int index, float score) {
		if (index != 0) {
			Print.error("Wrong index for Edge1 class: " + index);
			End.exit(0);
		}
	}

	protected void setVertex(int index, Vertex v) {
		if (index != 0) {
			Print.error("Wrong index for Edge1 class: " + index);
			End.exit(0);
		}
		m_vertex = v;
	}

	public Edge addDestination(short out, Vertex v) {
		short output[] = new short[2];
		output[0] = m_output;
		output[1] = out;
		Vertex dest[] = new Vertex[2];
		dest[0] = m_vertex;
		dest[1] = v;
		float score[] = new float[2];
		// Post-increment: the first destination's score takes the edge probability before it is
		// raised by one, so a probability of 3 gives score 3 and the new edge gets 4.
		score[0] = m_fedgeProbability++;
		score[1] = 1.0f;
		Edge result = getEdge(m_input, output, m_fedgeProbability, score, dest,
						m_nid);
		return result;
	}

	public void scaleProbabilities(float bias, boolean isLog) {
		if (isLog)
			m_fedgeProbability *= bias;
		else
			m_fedgeProbability = (float) Math.pow(m_fedgeProbability, bias);
	}
}
