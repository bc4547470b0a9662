/*
 * An edge with exactly three destinations, kept in separate output, vertex and vertex-probability
 * fields. The constructor checks that each parallel array has length 3, and indexes 0 to 2 address
 * the destinations in getOutputContext, setVertexProbability and setVertex. addDestination builds
 * four-element arrays from the stored fields plus the new destination and asks the inherited
 * getEdge for the replacement edge; this object only has its edge probability raised.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge3 extends Edge {
	protected Edge3(short input, short output[], float edgeProb,
			float vertProb[], Vertex vert[], int id) {
		super(id, input, edgeProb);
		if (output.length != 3 || vertProb.length != 3 || vert.length != 3) {
			Print.error("Wrong dimension size for Edge3: " + output.length
					+ " " + vertProb.length + " " + vert.length);
			End.exit(0);
		}
		m_output0 = output[0];
		m_output1 = output[1];
		m_output2 = output[2];
		m_vertex0 = vert[0];
		m_vertex1 = vert[1];
		m_vertex2 = vert[2];
		m_fvertexProbability0 = vertProb[0];
		m_fvertexProbability1 = vertProb[1];
		m_fvertexProbability2 = vertProb[2];
	}

	public Edge addDestination(short outputValue, Vertex destination) {
		short output[] = new short[4];
		output[0] = m_output0;
		output[1] = m_output1;
		output[2] = m_output2;
		output[3] = outputValue;
		Vertex dest[] = new Vertex[4];
		dest[0] = m_vertex0;
		dest[1] = m_vertex1;
		dest[2] = m_vertex2;
		dest[3] = destination;
		float score[] = new float[4];
		// Raising the edge probability counts the added destination: an edge at 5.0 is handed to
		// getEdge as 6.0, while the copied vertex scores stay unchanged.
		m_fedgeProbability++;
		score[0] = m_fvertexProbability0;
		score[1] = m_fvertexProbability1;
		score[2] = m_fvertexProbability2;
		// The new destination always starts with score 1.0.
		score[3] = 1.0f;
		Edge result = getEdge(m_input, output, m_fedgeProbability, score, dest,
				m_nid);
		return result;
	}

	/**
	 * Both branches rescale the edge probability and every vertex probability by the same bias. In
	 * the log domain scaling means multiplying, which matches raising a linear value to that
	 * power: with bias 2, a linear 0.5 becomes 0.25, and its natural log -0.693 becomes -1.386.
	 */
	public void scaleProbabilities(float bias, boolean isLog) {
		if (isLog) {
			m_fedgeProbability *= bias;
			m_fvertexProbability0 *= bias;
			m_fvertexProbability1 *= bias;
			m_fvertexProbability2 *= bias;
		} else {
			m_fedgeProbability = (float) Math.pow(m_fedgeProbability, bias);
			m_fvertexProbability0 = (float) Math.pow(m_fvertexProbability0,
					bias);
			m_fvertexProbability1 = (float) Math.pow(m_fvertexProbability1,
					bias);
			m_fvertexProbability2 = (float) Math.pow(m_fvertexProbability2,
					bias);
		}
	}

	public int getNumberOfVertices() {
		return 3;
	}

	public OutputContext getOutputContext(int index) {
		switch (index) {
		case 0:
			return new OutputContext(m_output0, m_vertex0,
					m_fvertexProbability0);
		case 1:
			return new OutputContext(m_output1, m_vertex1,
					m_fvertexProbability1);
		case 2:
			return new OutputContext(m_output2, m_vertex2,
					m_fvertexProbability2);
		default:
			Print.error("Illegal index required!");
			End.exit(0);
			return null;
		}
	}

	public void setVertexProbability(int index, float score) {
		switch (index) {
		case 0:
			m_fvertexProbability0 = score;
			break;
		case 1:
			m_fvertexProbability1 = score;
			break;
		case 2:
			m_fvertexProbability2 = score;
			break;
		default:
			Print.error("Illegal index required! " + index);
			End.exit(0);
		}
	}

	protected void setVertex(int index, Vertex v) {
		switch (index) {
		case 0:
			m_vertex0 = v;
			break;
		case 1:
			m_vertex1 = v;
			break;
		case 2:
			m_vertex2 = v;
			break;
		default:
			Print.error("Illegal index required! " + index);
			End.exit(0);
		}
	}

	private short m_output0;

	private short m_output1;

	private short m_output2;

	private Vertex m_vertex0;

	private Vertex m_vertex1;

	private Vertex m_vertex2;

	private float m_fvertexProbability0;

	private float m_fvertexProbability1;

	private float m_fvertexProbability2;
}
