/*
 * An edge with any number of destinations, kept in three parallel arrays for outputs, vertices and
 * vertex probabilities. The destination count is the length of the output array, and every index
 * check uses only that length, so the three arrays are expected to match in length. addDestination
 * copies all entries into arrays one longer, appends the new destination with score 1.0, raises
 * this edge's probability by one and returns what the inherited getEdge builds.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class EdgeN extends Edge {
	public EdgeN(short input, short output[], float edgeProb,
			float vertProb[], Vertex vert[], int id) {
		super(id, input, edgeProb);
		// The arrays are stored by reference, not copied, so later writes through setVertex or
		// setVertexProbability also change the caller's arrays.
		m_output = output;
		m_vertex = vert;
		m_fvertexProbability = vertProb;
	}

	public int getNumberOfVertices() {
		return m_output.length;
	}

	public OutputContext getOutputContext(int index) {
		if (index < 0 || index >= m_output.length) {
			Print.error("Illegal index value: " + index
					+ " when edge contains: " + m_output.length + " exits!");
			End.exit(0);
		}
		return new OutputContext(m_output[index], m_vertex[index],
				m_fvertexProbability[index]);
	}

	public void setVertexProbability(int index, float score) {
		if (index < 0 || index >= m_output.length) {
			Print.error("Illegal index value: " + index
					+ " when edge contains: " + m_output.length + " exits!");
			End.exit(0);
		}
		m_fvertexProbability[index] = score;
	}

	protected void setVertex(int index, Vertex v) {
		if (index < 0 || index >= m_output.length) {
			Print.error("Illegal index value: " + index
					+ " when edge contains: " + m_output.length + " exits!");
			End.exit(0);
		}
		m_vertex[index] = v;
	}

	public Edge addDestination(short out, Vertex v) {
		int n = m_output.length;
		short output[] = new short[n + 1];
		Vertex dest[] = new Vertex[n + 1];
		float score[] = new float[n + 1];
		// Existing destinations keep their positions; with three destinations the new one lands at
		// index 3.
		for (int i = 0; i < n; i++) {
			output[i] = m_output[i];
			dest[i] = m_vertex[i];
			score[i] = m_fvertexProbability[i];
		}
		output[n] = out;
		dest[n] = v;
		score[n] = 1.0f;
		m_fedgeProbability++;
		Edge result = getEdge(m_input, output, m_fedgeProbability, score, dest,
				m_nid);
		return result;
	}

	public void scaleProbabilities(float bias, boolean isLog) {
		if (isLog) {
			m_fedgeProbability *= bias;
			for (int i = 0; i < m_output.length; i++)
				m_fvertexProbability[i] *= bias;
		} else {
			m_fedgeProbability = (float) Math.pow(m_fedgeProbability, bias);
			for (int i = 0; i < m_output.length; i++)
				m_fvertexProbability[i] = (float) Math.pow(
						m_fvertexProbability[i], bias);
		}
	}

	private short[] m_output;

	private Vertex[] m_vertex;

	private float[] m_fvertexProbability;
}
