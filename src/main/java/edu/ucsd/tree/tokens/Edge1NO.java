/*
 * A single-destination edge that stores no output value: every output context it reports, and the
 * first output it passes on when growing, is -1. Index 0 is the only valid destination.
 * addDestination returns a new two-destination edge built by the inherited getEdge; this object
 * changes only in that its edge probability is raised by one.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge1NO extends Edge {
	private Vertex m_vertex;

	public Edge1NO(short input, float edgeProb, Vertex vert, int id) {
		super(id, input, edgeProb);
		m_vertex = vert;
	}

	public Edge addDestination(short outputValue, Vertex destination) {
		short output[] = new short[2];
		output[0] = -1;
		output[1] = outputValue;
		Vertex dest[] = new Vertex[2];
		dest[0] = m_vertex;
		dest[1] = destination;
		float score[] = new float[2];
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

	public int getNumberOfVertices() {
		return 1;
	}

	public OutputContext getOutputContext(int index) {
		if (index != 0) {
			Print.error("Wrong index for Edge1NO class: " + index);
			End.exit(0);
		}
		return new OutputContext((short) -1, m_vertex, 0.0f);
	}

	protected void setVertex(int index, Vertex v) {
		if (index != 0) {
			Print.error("Wrong index for Edge1NO class: " + index);
			End.exit(0);
		}
		m_vertex = v;
	}

	/**
	 * No vertex score is stored, so after the index check the given score is not kept.
	 */
	public void setVertexProbability(int index, float score) {
		if (index != 0) {
			Print.error("Wrong index for Edge1NO class: " + index);
			End.exit(0);
		}
	}
}
