package edu.ucsd.tree;

import java.awt.Frame;
import java.util.Vector;

/**
 * AWT Frame that keeps the frames opened from it and disposes them together with itself.
 */
public class ChainFrame extends Frame
{
	private Vector m_nextFrames = new Vector();

	public ChainFrame(String title)
	{
		super(title);
	}

	/**
	 * Records a frame opened from this one.
	 */
	public void addNextFrame(ChainFrame next)
	{
		m_nextFrames.addElement(next);
	}

	/**
	 * Disposes the frames opened from this one (and theirs, recursively), then this frame.
	 */
	public void chainDispose()
	{
		for (int i = 0; i < m_nextFrames.size(); i++) {
			((ChainFrame) m_nextFrames.elementAt(i)).chainDispose();
		}
		m_nextFrames.removeAllElements();
		dispose();
	}
}
