package edu.ucsd.tree.tokens;

import edu.ucsd.tree.Decoder;

/**
 * A token kept in a TokenList. Lists keep tokens in ascending compareTo order; two tokens that
 * compare as equal are recombined instead of being both stored.
 */
public interface SmartComparable extends Comparable
{
	public float getScore();

	public Object getBackpointer();

	public boolean checkIntegrity();

	/**
	 * Keeps the better of this token and object in this token.
	 */
	public void recombine(SmartComparable object);

	/**
	 * As recombine(object), with offset added to the score of object only.
	 */
	public void recombine(SmartComparable object, float offset);

	/**
	 * Returns a new token with the score shifted by offset; this token is unchanged.
	 */
	public SmartComparable addOffset(float offset);

	/**
	 * Returns a new token with the score shifted by offset and its history reset.
	 */
	public SmartComparable addOffsetAndInitialize(float offset);

	/**
	 * Resets the history of this token in place and returns it.
	 */
	public SmartComparable initialize();

	public void rescoreAndCreateOutputList(TokenList inputList, TokenList outputList);

	public TokenList rescoreCrossWordListAndSetNextStart(TokenList activeList, TokenList nextStart);

	public SmartComparable getPhone(float fscore, short[] phones, Object backpointer);

	public void setThresholds(float fcurrent, float fnext, float fthreshold);

	public float getBestScoreEstimateForNextFrame();

	public float getBestScore();

	public float getNextFrameThreshold();

	public void createNextInputList(TokenList outputList, TokenList inputList,
			float foffset, short central, short right);

	public void createCrossWordList(TokenList outputList, TokenList cwList,
			float foffset, short central, short word);

	public void createInputListFromCrossWordList(TokenList crossword, TokenList silence,
			short nextPhone, float foffset, TokenList nextInput);

	public void setDecoder(Decoder decoder);
}
