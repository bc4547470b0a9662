/*
 * An edge with exactly two destinations, each kept in its own output, vertex and
 * vertex-probability field rather than in arrays. The protected constructor takes parallel arrays
 * and requires each to have length 2. Index 0 or 1 selects a destination in the getters and
 * setters. addDestination copies both destinations into three-element arrays, appends the new one
 * with score 1.0 and hands them to the inherited getEdge, which returns the replacement edge.
 */
package edu.ucsd.tree.tokens;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

public class Edge2 extends Edge {
	protected Edge2(short input, short output[], float edgeProb,
			float vertProb[], Vertex vert[], int id) {
		super(id, input, edgeProb);
		// All three arrays must have length 2; on a mismatch the three lengths are reported before
		// any field is read.
		if (output.length != 2 || vertProb.length != 2 || vert.length != 2) {
			Print.error("Wrong dimension size for Edge2: " + output.length
					+ " " + vertProb.length + " " + vert.length);
			End.exit(0);
		}
		m_output0 = output[0];
		m_output1 = output[1];
		m_vertex0 = vert[0];
		m_vertex1 = vert[1];
		m_fvertexProbability0 = vertProb[0];
		m_fvertexProbability1 = vertProb[1];
	}

	public int getNumberOfVertices() {
		return 2;
	}

	public OutputContext getOutputContext(int index) {
		switch (index) {
		case 0:
			return new OutputContext(m_output0, m_vertex0,
					m_fvertexProbability0);
		case 1:
			return new OutputContext(m_output1, m_vertex1,
					m_fvertexProbability1);
		default:
			Print.error("Illegal index required!");
			End.exit(0);
			// This return exists only so the method compiles after the End.exit call.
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
		default:
			Print.error("Illegal index required! " + index);
			End.exit(0);
		}
	}

	public Edge addDestination(short out, Vertex v) {
		short output[] = new short[3];
		output[0] = m_output0;
		output[1] = m_output1;
		output[2] = out;
		Vertex dest[] = new Vertex[3];
		dest[0] = m_vertex0;
		dest[1] = m_vertex1;
		dest[2] = v;
		float score[] = new float[3];
		// The edge probability is raised by one on this object before being passed on, so the old
		// edge changes too; a probability of 2 becomes 3 here.
		m_fedgeProbability++;
		score[0] = m_fvertexProbability0;
		score[1] = m_fvertexProbability1;
		score[2] = 1.0f;
		Edge result = getEdge(m_input, output, m_fedgeProbability, score, dest,
				m_nid);
		return result;
	}

	public void scaleProbabilities(float bias, boolean isLog) {
		if (isLog) {
			m_fedgeProbability *= bias;
			m_fvertexProbability0 *= bias;
			m_fvertexProbability1 *= bias;
		} else {
			m_fedgeProbability = (float) Math.pow(m_fedgeProbability, bias);
			m_fvertexProbability0 = (float) Math.pow(m_fvertexProbability0,
					bias);
			m_fvertexProbability1 = (float) Math.pow(m_fvertexProbability1,
					bias);
		}
	}

	private short m_output0;

	private short m_output1;

	private Vertex m_vertex0;

	private Vertex m_vertex1;

	private float m_fvertexProbability0;

	private float m_fvertexProbability1;
}
