package edu.ucsd.asr;

/**
 *  State of a speech capture engine, shared by the capture thread and the
 *  threads that wait for a word.
 */
public class EngineStates
{
	public static final int IDLE = 0;
	public static final int WAITING_FOR_SPEECH = 1;
	public static final int CAPTURING_SPEECH = 2;
	public static final int END_OF_WORD_DETECTED = 3;
	public static final int STOPPED = 4;

	private int m_nstate = IDLE;

	public synchronized int getState()
	{
		return m_nstate;
	}

	synchronized void setState(int nstate)
	{
		m_nstate = nstate;
		notifyAll();
	}

	/**
	 *  Blocks while the engine waits for speech or captures it.
	 */
	synchronized void waitWhileSearching()
	{
		while (m_nstate == WAITING_FOR_SPEECH || m_nstate == CAPTURING_SPEECH) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

} // edu.ucsd.asr.EngineStates
